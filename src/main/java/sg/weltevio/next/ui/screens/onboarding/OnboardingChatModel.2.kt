package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.local.ThemeStore

class OnboardingChatModel(
    private val repository: OnboardingRepository = OnboardingRepository(),
) {

    /** 流程步骤 —— 决定此刻该发生什么。 */
    private enum class Step {
        ENTRY,              // 你是第一次来，还是回来啦
        PHONE,              // 输入手机号
        REGISTERED_CHOICE,
        CODE,               // 输验证码
        PASSWORD,           // 输密码
        FORGOT_CHOICE,
        NEW_PASSWORD,
        NAME,               // 你什么名字
        AGE,                // 年龄
        AGE_MORE,
        MINOR_CONFIRM,
        MINOR,
        SET_PASSWORD,       // 设密码
        COLOR,              // 选个颜色
        GENDER,             // 性别
        QUIZ_READY,
        TAGS,
        MBTI,               // MBTI 测试
        SOURCE,
        SOURCE_DETAIL,
        INVITE,             // 邀请码
        INTRO,              // 自我介绍
        EDIT_INTRO,         // 修改自我介绍
        PUBLISHING,         // 发布中
        WELCOME_BACK,       // 欢迎回来
        DONE,               // 完成
    }

    private var step: Step = Step.ENTRY
    private var quizResult: OnboardingQuiz? = null

    // 当前引导会话的 token；为空时从欢迎语开始。
    private var token: String? = null
    private var phone = ""
    private var state: OnboardingState? = null

    private val messages = SnapshotStateList<Message>()
    private var introText = ""
    private var introVariant = 0
    private var roundIndex = 0
    private var sourceDetailKey = ""

    private var retryFailed: CompletableDeferred<Unit>? = null
    private var quizCount = 0
    private var quizMillis = 0L
    private var flow: Job? = null

    private var started = false

    /** 进引导页时调：有待续会话就接着聊；否则从欢迎语开始。 */
    fun start() {
        // Repeat calls are ignored; only restart() clears this flag.
        if (started) return
        started = true
        // A stored pending token means an earlier session stopped partway, so the welcome is
        // skipped.
        val sso = ChatOnboardingStore.pendingToken
        if (sso != null) {
            token = sso
            phone = ChatOnboardingStore.pendingPhone ?: ""
            run {
                pause(350)
                say("欢迎回来！我们接着上次的聊～")
                resume()
            }
            return
        }
        run {
            welcome()
        }
    }

    /** 从头再来：清掉待续会话和作答缓存，再 start。 */
    fun restart() {
        flow?.cancel()
        // Completing the deferred wakes any coroutine still waiting on a retry, so it does not
        // stay suspended after the flow is cancelled.
        retryFailed?.complete(Unit)
        retryFailed = null
        ChatOnboardingStore.clearPending()
        messages.clear()
        setTyping(false)
        setPanel(Panel.None)
        setProgress(null)
        setDraft("")
        setCode("")
        token = null
        state = null
        setName("")
        setColor(null)
        setGender("")
        setAgeLabel("")
        setMbtiLabel("")
        setTagLabels(emptyList())
        introText = ""
        introVariant = 0
        roundIndex = 0
        stopQuizClock()
        quizMillis = 0
        quizCount = 0
        quizResult = null
        sourceDetailKey = ""
        // The accent is reset in the model and in ThemeStore, so the UI colour matches the cleared
        // choice.
        setAccentId("red")
        ThemeStore.updateColorById("red")
        // This must be reset before start(), or start() would return at its started guard and the
        // chat would stay empty.
        started = false
        start()
    }

    private suspend fun welcome() {
        step = Step.ENTRY
        pause(400)
        say(
            "嗨！欢迎来到 53Hz 👋",
            "我是小鲸鱼，这里的向导。",
            "在这里，你写下的心事，会被和你同频的人认真读到。",
            "你是第一次来，还是回来啦？"
        )
        show(
            Panel.Options(
                listOf(
                    Option("new", "第一次来", Option.Style.PRIMARY),
                    Option("returning", "我回来啦")
                )
            )
        )
    }

    /** 有待续会话时调：按服务端状态把停在半路的会话接上。 */
    private suspend fun resume() {
        val tok = token
        if (tok == null) {                                   // 没有待续会话
            welcome()
            return
        }
        try {
            val st = network(null) {
                repository.state(tok)
            }
            apply(st)
            route(st.stage)
        } catch (e: OnboardingError) {
            // A network failure returns without clearing the pending token, so the session can
            // still be resumed later. Any other error drops it and restarts at phone verification.
            if (e is OnboardingError.Network) return         // 断网：停在这里
            ChatOnboardingStore.clearPending()
            token = null
            say("上次的验证过期了，我们重新来一次吧。")
            askPhone(afterVerify = true)
        }
    }

    /** 按服务端停靠的 stage 把用户接到对应的一问；其余 stage 直接收尾。 */
    private suspend fun route(stage: String) {
        when (stage) {
            "name" -> askName(afterVerify = false)
            "age" -> askAge()
            "password" -> askSetPassword()
            "color" -> askColor()
            "gender" -> askGender()
            "minor" -> minorGoodbye(true)
            "mbti", "tags" -> askTags()
            "invite" -> askInvite()
            "intro" -> {
                setProgress(6, "自我介绍", fromChat = true)
                val intro = state?.intro.orEmpty()
                val ss = "这是我上次帮你写的自我介绍，你看看："
                // A saved intro is shown again as it is. Only when it is empty is a new one
                // written.
                if (intro.isNotEmpty()) {
                    introText = intro
                    say(ss)
                    showIntro(intro)
                } else writeIntro("这是我帮你写的一段自我介绍，你可以随意改：")
            }
            else -> {
                // Unknown or final stages finish the session, which needs a token. Without one,
                // the chat falls back to the welcome.
                val tok = token
                if (tok == null) {
                    welcome()
                    return
                }
                // A missing firstDiaryOid is passed on as an empty string, not null.
                finish(Finish.Published(tok, state?.firstDiaryOid ?: "", ""))
            }
        }
    }
}
