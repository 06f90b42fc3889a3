package sg.weltevio.next.ui.screens.onboarding

class OnboardingChatModel {

    private var quizCount = 0
    private var quizMillis = 0L
    private var roundIndex = 0
    private var state: OnboardingState? = null
    private var step = Step.ENTRY

    private enum class Step {
        ENTRY,
        PHONE,
        REGISTERED_CHOICE,
        CODE,
        PASSWORD,
        FORGOT_CHOICE,
        NEW_PASSWORD,
        NAME,
        AGE,
        AGE_MORE,
        MINOR_CONFIRM,
        MINOR,
        SET_PASSWORD,
        COLOR,
        GENDER,
        QUIZ_READY,
        TAGS,
        MBTI,
        SOURCE,
        SOURCE_DETAIL,
        INVITE,
        INTRO,
        EDIT_INTRO,
        PUBLISHING,
        WELCOME_BACK,
        DONE,
    }

    /** 闪答总题数：各轮标签 + MBTI + （有来源选项时）来源。 */
    private val quizQuestionCount: Int
        get() = rounds.size + 1 + (if (sources.isNotEmpty()) 1 else 0)

    private val mbtiAnswered: Boolean
        get() = (state?.answers?.mbti ?: "").isNotEmpty()

    private val sourcePending: Boolean
        get() = sources.isNotEmpty() && (state?.answers?.source ?: "").isEmpty()

    private suspend fun askTags(intro: Boolean = false) {
        step = Step.TAGS
        val tags = state?.answers?.tags ?: emptyMap()
        // 从第一道还没答的标签轮接着问；全部答过则停在末尾
        val firstOpen = rounds.indexOfFirst { tags[it.key] == null }
        // indexOfFirst gives -1 when every round has a tag; using rounds.size then makes askRound
        // fall through to MBTI and source.
        roundIndex = if (firstOpen < 0) rounds.size else firstOpen
        // The quiz counts as open while any tag round, the MBTI or a pending source question
        // remains.
        if (roundIndex < rounds.size || !mbtiAnswered || sourcePending) {
            quizMillis = 0L
            quizCount = 0
            setProgress(6, "闪答")
            // Resume wording only when some progress exists; intro always gets the full opening
            // lines.
            if (!intro && (roundIndex != 0 || mbtiAnswered)) {
                say(arrayOf("闪答还没做完，准备好了就接着来～"))
            } else {
                say(
                    arrayOf(
                        "接下来是快速闪答！",
                        "凭第一感觉选，每题 5 秒，看看你能超过多少用户～",
                        "准备好了吗？",
                    )
                )
            }
            step = Step.QUIZ_READY
            show(Panel.Options(listOf(Option("quiz_start", "开始！", Option.Style.PRIMARY))))
            return
        }
        // Nothing left to ask, so the quiz is closed at once.
        endQuiz()
        afterQuiz()
    }

    private suspend fun askRound() {
        val round = rounds.getOrNull(roundIndex)
        if (round == null) {
            if (!mbtiAnswered) {
                askMbti()
                return
            }
            if (sourcePending) {
                askSource()
                return
            }
            endQuiz()
            afterQuiz()
            return
        }
        setProgress(6, "闪答", "${roundIndex + 1}/$quizQuestionCount")
        say(arrayOf(round.question), true)
        show(Panel.Options(round.options.map { Option(it.key, it.label) } + Option("skip", "跳过", Option.Style.QUIET)))
        startQuizClock()
    }

    private suspend fun answerTag(option: Option) {
        val round = rounds.getOrNull(roundIndex) ?: return
        // Skips don't add to quizCount.
        if (option.id != "skip") countQuizAnswer()
        val messageId = userSays(Message.Body.Text(option.title), true)
        submitAnswer(messageId, "tag", option.id, round.key) {
            // Advance only while roundIndex still points at the answered round, so a callback that
            // runs after the index has moved doesn't skip a round.
            if (rounds.getOrNull(roundIndex) == round) roundIndex++
            askRound()
        }
    }

    private suspend fun askMbti() {
        step = Step.MBTI
        // MBTI is numbered after the tag rounds: with 3 rounds and sources, it shows "4/5".
        setProgress(6, "闪答", "${rounds.size + 1}/$quizQuestionCount")
        // Call it the last question only when no source question follows.
        say(arrayOf(if (sources.isEmpty()) "最后一题！你的 MBTI 是？" else "你的 MBTI 是？"), true)
        show(Panel.Mbti)
        // MBTI gets a longer 8000 ms clock.
        startQuizClock(8000L)
    }

    private suspend fun answerMbti(option: Option) {
        // "unknown" doesn't add to quizCount.
        if (option.id != "unknown") countQuizAnswer()
        val messageId = userSays(Message.Body.Text(option.title), true)
        submitAnswer(messageId, "mbti", option.id) {
            if (sourcePending) {
                askSource()
            } else {
                endQuiz()
                afterQuiz()
            }
        }
    }

    private suspend fun askSource() {
        step = Step.SOURCE
        setProgress(6, "闪答", "$quizQuestionCount/$quizQuestionCount")
        say(arrayOf("最后一题！你是从哪里知道 53Hz 的？"), true)
        show(Panel.Options(sources.map { Option(it.key, it.label) } + Option("skip", "跳过", Option.Style.QUIET)))
        startQuizClock()
    }
}
