/*
 * Runs a scripted onboarding chat: the user signs in or registers with a phone number, then
 * answers profile questions, a timed quiz and an invite prompt, and finally publishes a
 * server-written self-introduction. Public entry points such as choose, chooseColor, submitDraft
 * and codeChanged each start the script through run, which cancels the previous script coroutine
 * so only one runs at a time. Script steps post bot lines with say, echo user input with userSays
 * and open the next input with show, while the private step field records what the next tap or
 * draft means. Server calls go through network, which owns busy, the typing indicator and the
 * retry-on-disconnect wait. Every server OnboardingState passes through apply, which copies it
 * into the Compose state fields the screen observes.
 */
package sg.weltevio.next.ui.screens.onboarding

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.UserDto

/**
 * The scope hosts every script coroutine, the quiz timer and the delayed typing indicator; haptic
 * receives only the semantic Haptic values, never a device effect.
 */
class OnboardingChatModel(
    private val scope: CoroutineScope,
    internal val repository: OnboardingRepository,
    internal val haptic: (Haptic) -> Unit,
) {

    companion object {
        const val NETWORK_NOTE = "网络好像断开了，点一下没发出去的消息重试"
        const val QUIZ_MBTI_MILLIS = 8000L
        /**
         * Default for quizLimit before any question starts; startQuizClock overwrites quizLimit
         * with each question's own limit.
         */
        const val QUIZ_MILLIS = 5000L
        // 回复提示出现前的延迟
        const val REPLY_INDICATOR_DELAY_MILLIS = 300L
        const val RESEND_SECONDS = 60
        const val STEP_COUNT = 6

        /**
         * Palette shown until apply receives a non-empty server color list; each id is also what
         * applyAccent hands to ThemeStore.
         */
        private val fallbackColors = listOf(
            OnboardingColor("red", "莓红", "#FF3269"),
            OnboardingColor("sakura", "樱花", "#FFB7C5"),
            OnboardingColor("brown", "奶咖", "#B78482"),
            OnboardingColor("lemon", "柠檬", "#FCE883"),
            OnboardingColor("green", "鼠尾草", "#9CAD98"),
            OnboardingColor("cyan", "天青", "#87CEEB"),
            OnboardingColor("blue", "雾蓝", "#5B7C99"),
            OnboardingColor("deep_purple", "靛紫", "#6E6BFE"),
        )

        /**
         * Age choices used by moreAgeOptions when the server sent none; the "under18" id leads to
         * the minor confirmation in answerAge, and "75" or "earlier" get the alternate remark
         * there.
         */
        private val fallbackAgeBands = listOf(
            "under18" to "未满 18 岁",
            "05" to "05 后",
            "00" to "00 后",
            "95" to "95 后",
            "90" to "90 后",
            "85" to "85 后",
            "80" to "80 后",
            "75" to "75 后",
            "earlier" to "更早一些",
        ).map { (id, label) -> OnboardingAgeBand(id, label) }

        /**
         * Initial mbtiTypes list, replaced by apply as soon as the server sends a non-empty one.
         */
        private val fallbackMbti = listOf(
            "INTJ" to "建筑师",
            "INTP" to "逻辑学家",
            "ENTJ" to "指挥官",
            "ENTP" to "辩论家",
            "INFJ" to "提倡者",
            "INFP" to "调停者",
            "ENFJ" to "主人公",
            "ENFP" to "竞选者",
            "ISTJ" to "物流师",
            "ISFJ" to "守卫者",
            "ESTJ" to "总经理",
            "ESFJ" to "执政官",
            "ISTP" to "鉴赏家",
            "ISFP" to "探险家",
            "ESTP" to "企业家",
            "ESFP" to "表演者",
        ).map { (id, label) -> OnboardingMbtiType(id, label) }

        /**
         * Example: "13812345678" passes; "23812345678" fails on the first character and a 10-digit
         * string fails on length.
         */
        fun isValidPhone(digits: String): Boolean = digits.length == 11 && digits.first() == '1' && digits.all { it.isDigit() }

        /**
         * Inserts a space before the fourth and eighth characters, so "13812345678" shows as "138
         * 1234 5678"; characters past the eleventh are dropped.
         */
        fun formatPhone(digits: String): String = buildString {
            for ((i, c) in digits.take(11).withIndex()) {
                if (i == 3 || i == 7) append(' ')
                append(c)
            }
        }

        /** 6 位验证码按 3 + 3 加空格显示，其它原样返回。 */
        fun formatCode(code: String): String =
            if (code.length == 6) "${code.take(3)} ${code.takeLast(3)}" else code

        /**
         * Only decides whether the send action is enabled; callers pass trimmed text. PHONE counts
         * digits only, so "138 1234 5678" qualifies and the number is validated again by
         * isValidPhone after filtering. A 7-character NEW_PASSWORD is refused, and INVITE accepts
         * 1 to 10 ASCII letters or digits.
         */
        fun canSend(kind: InputKind, text: String): Boolean = when (kind) {
                InputKind.PHONE -> text.count { it.isDigit() } == 11
                InputKind.PASSWORD -> text.isNotEmpty()
                InputKind.NEW_PASSWORD -> text.length in 8..20
                InputKind.NAME -> text.isNotEmpty() && text.length <= 20
                InputKind.INTRO -> text.isNotEmpty() && text.length <= 2000
                InputKind.DETAIL -> text.isNotEmpty() && text.length <= 200
                InputKind.INVITE -> text.length in 1..10 && text.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
            }

        /** 去掉首尾空白后给用户看；为空或带一长串英文字母时换成兜底文案。 */
        fun friendly(message: String): String {
            // A run of six or more ASCII letters is treated as a raw technical message: "timeout"
            // (7 letters) gets the fallback line, while a short localized message is shown
            // trimmed.
            val msg = message.trim()
            return if (msg.isEmpty() || Regex("[A-Za-z]{6,}").containsMatchIn(msg)) "出了点小问题，再试一次？" else msg
        }

        /**
         * A null beat gives no comment; 95 and above gets the first line, 88 to 94 the second,
         * anything lower the third.
         */
        fun quizComment(beat: Int?): String? {
            beat ?: return null
            return when {
                beat >= 95 -> "手速和直觉都在线！"
                beat >= 88 -> "很稳嘛～"
                else -> "慢慢选也很好，认真想过的答案更像你～"
            }
        }

        /** 从 JWT payload 里取 user_oid；取不到、为空白或解析失败时返回 null。 */
        fun userOid(token: String): String? {
            return try {
                // Takes the second dot-separated segment, so "a.b.c" yields "b"; a token without a
                // dot returns null before any decoding.
                val payload = token.split(".").getOrNull(1) ?: return null
                // The payload is decoded as URL-safe Base64 without padding or line wrapping,
                // matching the JWT encoding; a decode or JSON failure lands in the catch and gives
                // null.
                val decoded = android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
                JSONObject(String(decoded)).optString("user_oid").takeIf { it.isNotBlank() }
            } catch (_: Throwable) { null }
        }
    }

    // 触觉语义枚举，由 UI 映射到实际触发
    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    /**
     * The current position in the script; choose and submitDraft read it to decide what a tap or a
     * sent draft means, so each ask function sets it before showing its panel.
     */
    private enum class Step {
        ENTRY, PHONE, REGISTERED_CHOICE, CODE, PASSWORD, FORGOT_CHOICE, NEW_PASSWORD,
        NAME, AGE, AGE_MORE, MINOR_CONFIRM, MINOR, SET_PASSWORD, COLOR,
        GENDER, QUIZ_READY, TAGS, MBTI, SOURCE, SOURCE_DETAIL, INVITE, INTRO, EDIT_INTRO,
        PUBLISHING, WELCOME_BACK, DONE,
    }

    /**
     * Chooses which server call verify and resend make: signup check, code login, or password
     * reset.
     */
    private enum class CodePurpose { SIGNUP, LOGIN, RESET }

    /**
     * Observable chat history; ids come from nextId and are the handles used by setDelivery,
     * introShown and publishedMessageId.
     */
    val messages = mutableStateListOf<Message>()
    /**
     * Set by say while a bot line is pending and by the delayed job in awaitingReply during slow
     * server calls.
     */
    var typing by mutableStateOf(false)
        private set
    /**
     * The single input area under the chat; show replaces it and hidePanel sets it to None while
     * the script is speaking.
     */
    var panel by mutableStateOf<Panel>(Panel.None)
        private set

    // 吸顶进度条状态
    var progress by mutableStateOf<Progress?>(null)
        private set

    // 最近一次被点选的选项
    var pickedOptionId by mutableStateOf<String?>(null)
        /**
         * Non-null means a tap is being confirmed, and choose and chooseColor ignore further taps
         * until it clears; confirmPick clears it after 300 ms and show clears it whenever a new
         * panel appears.
         */
        private set

    // 强调色 id
    var accentId by mutableStateOf("red")
        private set

    // 轮次 → 开场文案条数
    val introShown = mutableStateMapOf<Int, Int>()
    /**
     * Sent to repository.intro to request a different wording; it is raised by each "intro_again"
     * tap and reset to 0 by restart.
     */
    private var introVariant = 0

    // 最近一次发送验证码的时间
    var codeSentAt by mutableLongStateOf(0L)
        /**
         * Wall-clock milliseconds, set each time startCodeEntry opens a fresh code entry; it stays
         * 0 until the first code is sent.
         */
        private set

    // 验证码错误抖动计数
    var codeShake by mutableIntStateOf(0)
        /**
         * Only its change matters: codeRejected increments it on every rejected code so the UI can
         * play an error shake.
         */
        private set

    // 滚动触发计数
    var scrollTick by mutableIntStateOf(0)
        /**
         * A counter the UI can watch; anything that adds a message, shows typing or changes the
         * panel increments it.
         */
        private set

    // 共用忙碌态
    var busy by mutableStateOf(false)
        /**
         * True only while a request is in flight inside network; it drops to false while waiting
         * for the user to retry, so the retry tap is not blocked.
         */
        private set

    // 颜色列表，默认为内置兜底
    var colors by mutableStateOf(fallbackColors)
        private set

    // 性格类型列表，默认为内置兜底
    var mbtiTypes by mutableStateOf(fallbackMbti)
        private set

    // 已发布消息的 id
    var publishedMessageId by mutableStateOf<Int?>(null)
        private set

    // 测试倒计时
    private var quizTimer: Job? = null
    /**
     * Summed milliseconds and the count of answered, not skipped, quiz questions; endQuiz sends
     * both and zeroes them.
     */
    private var quizMillis = 0L
    private var quizCount = 0
    /**
     * Result for the summary card, preferred over state.quiz in finishQuiz; it falls back to a
     * locally built value when the quiz upload fails.
     */
    private var quizResult: OnboardingQuiz? = null

    // 交卷时刻
    private var quizTapMillis = 0L

    // 测试计时
    var quizClock by mutableStateOf<Long?>(null)
        private set
    /**
     * The limit of the current question: 5000 ms for tag and source rounds, 8000 ms for MBTI.
     */
    var quizLimit by mutableLongStateOf(QUIZ_MILLIS)
        private set

    // 倒计时已到点
    var quizExpired by mutableStateOf(false)
        /**
         * Raised by the timer coroutine once the limit passes and reset by both startQuizClock and
         * stopQuizClock; the script itself never advances on it.
         */
        internal set

    // 是否为回头用户
    private var isReturning = false

    /**
     * Text of the current input panel; the script pre-fills it (the saved name, a rejected invite
     * code, the intro to edit) and submitDraft clears it before sending.
     */
    var draft by mutableStateOf("")
    /**
     * Holds at most six digits, written by codeChanged and cleared when a new entry starts or a
     * code is rejected.
     */
    var code by mutableStateOf("")
    /**
     * Starts from the persisted flag; toggleAgreed and agreeAndContinue write it back to
     * ChatOnboardingStore.
     */
    var agreed by mutableStateOf(ChatOnboardingStore.agreed)
    /**
     * Opened by submitDraft when a phone number is sent before the agreement is accepted.
     */
    var showAgreementSheet by mutableStateOf(false)

    // 由宿主设置的结束回调
    var onFinish: (Finish) -> Unit = {}

    /**
     * Profile summary fields filled from apply and from the user's own answers; restart clears
     * them.
     */
    var name by mutableStateOf("")
        private set

    var color by mutableStateOf<OnboardingColor?>(null)
        private set

    var gender by mutableStateOf("")
        private set

    var ageLabel by mutableStateOf("")
        private set

    var mbtiLabel by mutableStateOf("")
        private set

    var tagLabels by mutableStateOf(emptyList<String>())
        private set

    /**
     * Read synchronously by the public entry points, so it must be updated before a panel that
     * depends on it is shown.
     */
    private var step = Step.ENTRY
    /**
     * Digits only, filtered from the draft in submitDraft; every auth request and the
     * pending-session store use this value.
     */
    internal var phone = ""
        private set
    private var codePurpose = CodePurpose.SIGNUP
    /**
     * Kept from the RESET branch of verify until resetPassword sends it together with the new
     * password; the code is not checked on entry.
     */
    private var resetCode = ""
    private var introText = ""
    /**
     * Session token of the onboarding account; it is restored from the store on start, and most
     * server steps return or throw early when it is null.
     */
    private var token: String? = null
    /**
     * Both counters only choose between the first-failure and repeat-failure wording; askPassword
     * and startCodeEntry reset them.
     */
    private var wrongCodeCount = 0
    private var wrongPasswordCount = 0
    private var sourceDetailKey = ""
    /**
     * Shared by append and makeId and pre-incremented, so the first id is 1; restart does not
     * reset it, so ids keep growing across restarts.
     */
    private var nextId = 0
    /**
     * Index into rounds of the tag question being asked; it equals rounds.size once all tag rounds
     * are answered.
     */
    private var roundIndex = 0
    private var started = false
    /**
     * Last server snapshot stored by apply; the derived properties rounds, sources, mbtiAnswered
     * and sourcePending all read it.
     */
    private var state: OnboardingState? = null
    /**
     * The running script coroutine; run cancels it before launching the next one.
     */
    private var flow: Job? = null

    /**
     * Held between a completed login and its hand-off; enterTapped consumes it, so the LoggedIn
     * finish fires at most once.
     */
    private var pendingLogin: OnboardingLogin? = null
    /**
     * Set by checkPhone and read by sayCodeSendError to pick the follow-up step and options.
     */
    private var phoneRegistered = false
    /**
     * Deferred that a failed network call suspends on; retry, choose("retry_last") and restart
     * complete it to release that wait.
     */
    private var retryFailed: CompletableDeferred<Unit>? = null

    /**
     * Quick options under the password input; each id is routed by choose according to the
     * PASSWORD step.
     */
    private val passwordQuick = listOf(
        Option("forgot", "忘记密码"),
        Option("code_login", "用验证码登录"),
        Option("change_phone", "换个号码", Option.Style.QUIET),
    )
    private val setPasswordPlaceholder = "8–20 位密码"

    /**
     * Header progress: index is the stage number, 1 for name through 6 for quiz and intro; detail
     * carries "n/total" during the quiz.
     */
    data class Progress(val index: Int, val label: String, val detail: String? = null, val done: Boolean = false)

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    /** Delivery status of a message. [NONE] = no status. */
    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    /** One entry in the chat. */
    data class Message(
        val id: Int,
        val role: Role,
        val body: Body,
        val time: Long,
        val delivery: Delivery = Delivery.NONE,
    ) {
        enum class Role { BOT, USER, SYSTEM }

        sealed interface Body {
            data class Text(val text: String) : Body

            /** Intro body text. */
            data class Intro(val text: String) : Body

            /** Placeholder while the intro text is loading. */
            data object IntroLoading : Body

            /** The user's color pick. */
            data class ColorPick(val color: OnboardingColor) : Body

            /** A quiz result: the time in [seconds], an optional [beat] value and the [peer]. */
            data class QuizResult(val seconds: Double, val beat: Int?, val peer: String) : Body

            /** A post with the given [text]. */
            data class Post(val text: String) : Body

            /** A portrait message; [full] selects the full variant. */
            data class Portrait(val full: Boolean) : Body
        }
    }

    data class Option(
        val id: String,
        val title: String,
        val style: Style = Style.NORMAL,
    ) {
        enum class Style { NORMAL, PRIMARY, QUIET }
    }

    /** Which input panel is waiting on the user. */
    sealed interface Panel {
        /** [quick] is an optional list of one-tap options shown with the input. */
        data class Input(
            val kind: InputKind,
            val quick: List<Option> = emptyList(),
            /** Optional placeholder text. */
            val placeholder: String? = null,
        ) : Panel
        /** [quick] is a list of one-tap options shown with the code input. */
        data class Code(val quick: List<Option>) : Panel
        data class Options(val options: List<Option>) : Panel
        data object Colors : Panel
        data object Enter : Panel
        data object Exit : Panel
        data object Mbti : Panel
        /** No input panel. */
        data object None : Panel
    }


    /**
     * Outcome passed to onFinish: LoggedIn for a finished account that skips onboarding, Published
     * once the intro post exists or the server stage needs no more questions.
     */
    interface Finish {
        data class LoggedIn(val token: String, val user: UserDto) : Finish
        data class Published(val token: String, val diaryOid: String, val post: String) : Finish
    }

    /** 进引导页时调：有待续会话就接着聊；否则从欢迎语开始。 */
    fun start() {
        // A second call does nothing until restart clears started, so re-composition cannot launch
        // the script twice.
        if (started) return
        started = true
        val sso = ChatOnboardingStore.pendingToken
        if (sso != null) {
            token = sso
            phone = ChatOnboardingStore.pendingPhone ?: ""
            // This run is the class's own run, so the resume script replaces any running flow
            // instead of blocking start.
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
        // The flow is cancelled first, then any pending retry wait is completed and dropped before
        // the state is cleared.
        flow?.cancel()
        retryFailed?.complete(Unit)
        retryFailed = null
        ChatOnboardingStore.clearPending()
        messages.clear()
        typing = false
        panel = Panel.None
        progress = null
        draft = ""
        code = ""
        token = null
        state = null
        name = ""
        color = null
        gender = ""
        ageLabel = ""
        mbtiLabel = ""
        tagLabels = emptyList()
        introText = ""
        introVariant = 0
        roundIndex = 0
        stopQuizClock()
        quizMillis = 0
        quizCount = 0
        quizResult = null
        sourceDetailKey = ""
        accentId = "red"
        // The accent is reset in ThemeStore as well as locally, because applyAccent may have
        // changed the app theme.
        ThemeStore.updateColorById("red")
        started = false
        start()
    }

    /**
     * Entry step: its two options are only honoured by choose while step is ENTRY.
     */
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
        // Without a stored token the chat starts fresh; otherwise the server state decides where
        // to continue.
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
            if (e is OnboardingError.Network) return         // 断网：停在这里
            // Any other onboarding error discards the stored session and starts again from phone
            // entry as a returning user.
            ChatOnboardingStore.clearPending()
            token = null
            say("上次的验证过期了，我们重新来一次吧。")
            askPhone(true)
        }
    }

    /** 按服务端停靠的 stage 把用户接到对应的一问；其余 stage 直接收尾。 */
    private suspend fun route(stage: String) {
        // Maps the server stage to the question still open; "mbti" and "tags" both go through
        // askTags, which skips answered parts.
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
                setProgress(6, "自我介绍", done = true)
                // A saved intro is typed out again instead of asking the server for a new one; an
                // empty one triggers a fresh write.
                val intro = state?.intro.orEmpty()
                val ss = "这是我上次帮你写的自我介绍，你看看："
                if (intro.isNotEmpty()) {
                    introText = intro
                    say(ss)
                    showIntro(intro)
                } else writeIntro("这是我帮你写的一段自我介绍，你可以随意改：")
            }
            else -> {
                // Any unlisted stage counts as complete and finishes as Published, with an empty
                // diary id when the state has none.
                val tok = token
                if (tok == null) {
                    welcome()
                    return
                }
                finish(Finish.Published(tok, state?.firstDiaryOid ?: "", ""))
            }
        }
    }

    /**
     * 点选一个选项：要么重试上次失败的操作，要么按当前步骤推进引导流程。
     */
    fun choose(option: Option) {
        // Retry is handled before the busy and pick lock, because the user must still be able to
        // release a suspended network call.
        if (option.id == "retry_last") {
            val c = retryFailed ?: return
            retryFailed = null
            hidePanel()
            haptic(Haptic.TAP)
            c.complete(Unit)
            return
        }
        // Also ignores taps while a previous pick is being confirmed, since pickedOptionId stays
        // set for 300 ms.
        if (busy || pickedOptionId != null) return // 点完即锁，防重放
        // 答题/选项停止计时
        if (quizClock != null) quizTapMillis = stopQuizClock()
        // 记下点选时的步骤，后续判断都按它来
        val current = step
        // The branch is chosen by the step captured at tap time, not by the step after
        // confirmPick's pauses; an id that matches no branch only hides the panel.
        run {
            confirmPick(option.id)
            when {
                current == Step.ENTRY && (option.id == "new" || option.id == "returning") -> {
                    userSays(Message.Body.Text(option.title))
                    askPhone(option.id == "returning")
                }

                // A code login can be requested from the registered-choice, forgot-choice and
                // password steps; the echoed bubble's id tracks the send.
                option.id == "code_login" && current in setOf(Step.REGISTERED_CHOICE, Step.FORGOT_CHOICE, Step.PASSWORD) -> {
                    sendLoginCode(userSays(Message.Body.Text(option.title)))
                }

                option.id == "password_login" && current in setOf(Step.REGISTERED_CHOICE, Step.CODE) -> {
                    userSays(Message.Body.Text(option.title))
                    askPassword()
                }

                // Allowed from any step and keeps the returning flag, so the prompt only changes
                // to the "another number" line.
                option.id == "change_phone" -> {
                    userSays(Message.Body.Text(option.title))
                    askPhone(isReturning, true)
                }

                current == Step.CODE && option.id == "resend" -> {
                    resend()
                }

                current == Step.CODE && option.id == "no_code" -> {
                    userSays(Message.Body.Text(option.title))
                    say(
                        "有时候短信会被手机拦截，可以看看「垃圾短信」或「信息过滤」里有没有。",
                        "号码没输错的话，点「重新发送」再试一次。"
                    )
                    showCodePanel()
                }

                current == Step.PASSWORD && option.id == "forgot" -> {
                    userSays(Message.Body.Text("忘记密码了"))
                    say("没关系～用验证码就能直接登录，登录后也可以重新设密码。")
                    step = Step.FORGOT_CHOICE
                    show(
                        Panel.Options(
                            listOf(
                                Option("code_login", "验证码登录", Option.Style.PRIMARY),
                                Option("forgot_reset", "重设密码")
                            )
                        )
                    )
                }

                current == Step.FORGOT_CHOICE && option.id == "forgot_reset" -> {
                    sendResetCode(userSays(Message.Body.Text(option.title)))
                }

                // Any option at the gender step is taken as the answer; the option id becomes the
                // submitted value.
                current == Step.GENDER -> {
                    answerGender(option)
                }

                current == Step.AGE || current == Step.AGE_MORE -> {
                    answerAge(option)
                }

                current == Step.MINOR_CONFIRM && option.id == "minor_yes" -> {
                    userSays(Message.Body.Text(option.title))
                    minorGoodbye(false)
                }

                current == Step.MINOR_CONFIRM && option.id == "minor_no" -> {
                    userSays(Message.Body.Text(option.title))
                    say("好嘞，那你是？")
                    step = Step.AGE_MORE
                    show(Panel.Options(moreAgeOptions()))
                }

                // Starting the quiz switches to TAGS before askRound, which may jump straight to
                // MBTI or source when all rounds are answered.
                current == Step.QUIZ_READY && option.id == "quiz_start" -> {
                    userSays(Message.Body.Text(option.title))
                    step = Step.TAGS
                    askRound()
                }

                current == Step.MBTI -> {
                    answerMbti(option)
                }

                current == Step.TAGS -> {
                    answerTag(option)
                }

                current == Step.SOURCE -> {
                    answerSource(option)
                }

                current == Step.SOURCE_DETAIL && option.id == "detail_skip" -> {
                    userSays(Message.Body.Text(option.title))
                    askInvite()
                }

                current == Step.INVITE && option.id == "invite_skip" -> {
                    skipInvite(userSays(Message.Body.Text(option.title)))
                }

                // Publishing echoes its own Post bubble inside publish, so no text echo is added
                // here.
                current == Step.INTRO && option.id == "intro_publish" -> {
                    publish(introText)
                }

                current == Step.INTRO && option.id == "intro_edit" -> {
                    userSays(Message.Body.Text(option.title))
                    say("好，改成你想说的样子，让大家认识你～")
                    draft = introText
                    step = Step.EDIT_INTRO
                    show(Panel.Input(InputKind.INTRO))
                }

                // The user bubble shows a fixed text, and the variant bump makes writeIntro ask
                // for a different wording.
                current == Step.INTRO && option.id == "intro_again" -> {
                    userSays(Message.Body.Text("换一段"))
                    introVariant += 1
                    writeIntro("换了个写法：")
                }
            }
        }
    }

    fun chooseColor(picked: OnboardingColor) {
        // Only valid on the color step and under the same busy and pick lock as choose.
        if (step != Step.COLOR || busy || pickedOptionId != null) return
        pickedOptionId = picked.id
        haptic(Haptic.TAP)
        run {
            pause(180)
            hidePanel()
            applyAccent(picked.id)
            color = picked
            val messageId = userSays(Message.Body.ColorPick(picked))
            // Cleared right after the echo because the lock is no longer needed once the answer is
            // on its way.
            pickedOptionId = null
            // A rejected submit re-asks for the color; success goes on to the gender question with
            // the portrait card.
            submitAnswer(messageId, "color", picked.id) {
                askGender(opening = true)
            }
        }
    }

    fun chooseMbti(type: String) {
        // MBTI picks reuse choose so they share its lock, quiz clock stop and MBTI step routing;
        // "unknown" gets a readable title.
        choose(Option(type, if (type == "unknown") "不知道 / 没测过" else type))
    }

    fun submitDraft() {
        // Drafts are only sent while an input panel is open and no request is running.
        val current = panel as? Panel.Input ?: return
        if (busy) return
        val text = draft.trim()
        if (!canSend(current.kind, text)) return
        // A phone number may only be sent once the agreement is accepted.
        if (current.kind == InputKind.PHONE && !agreed) {
            // The draft is kept, so agreeAndContinue can call submitDraft again and send the same
            // number.
            showAgreementSheet = true
            haptic(Haptic.ERROR)
            return
        }
        draft = ""
        // Captured before the flow starts, because the NEW_PASSWORD branch needs the step at send
        // time to tell a first password from a reset.
        val step = this.step
        run {
            hidePanel()
            when (current.kind) {
                InputKind.PHONE -> {
                    // Spaces and other non-digits are dropped, so "138 1234 5678" is stored as
                    // "13812345678" and echoed back formatted.
                    phone = text.filter(Char::isDigit)
                    val messageId = userSays(Message.Body.Text(formatPhone(phone)))
                    checkPhone(messageId)
                }
                InputKind.PASSWORD -> {
                    // Passwords are echoed masked, at most 12 dots.
                    val messageId = userSays(Message.Body.Text("•".repeat(minOf(text.length, 12))))
                    loginWithPassword(text, messageId)
                }
                InputKind.NEW_PASSWORD -> {
                    val messageId = userSays(Message.Body.Text("•".repeat(minOf(text.length, 12))))
                    // The same input kind serves both cases: SET_PASSWORD submits it as an
                    // onboarding answer, any other step treats it as the reset password.
                    if (step == Step.SET_PASSWORD) answerPassword(text, messageId)
                    else resetPassword(text, messageId)
                }
                InputKind.NAME -> {
                    val messageId = userSays(Message.Body.Text(text))
                    answerName(text, messageId)
                }
                InputKind.INTRO -> publish(text)
                InputKind.DETAIL -> {
                    val messageId = userSays(Message.Body.Text(text))
                    answerSourceDetail(text, messageId)
                }
                InputKind.INVITE -> {
                    // Codes are sent upper-case, so "ab12" is echoed and submitted as "AB12".
                    val code = text.uppercase(Locale.ROOT)
                    val messageId = userSays(Message.Body.Text(code))
                    answerInvite(code, messageId)
                }
            }
        }
    }

    fun agreeAndContinue() {
        // Accepting in the sheet persists the flag and immediately resends the waiting draft.
        agreed = true
        ChatOnboardingStore.agreed = true
        showAgreementSheet = false
        submitDraft()
    }

    fun toggleAgreed() {
        agreed = !agreed
        ChatOnboardingStore.agreed = agreed
    }

    fun codeChanged(value: String) {
        // Example: pasting "12a3456789" keeps "123456"; extra digits beyond six are dropped.
        val digits = value.filter(Char::isDigit).take(6)
        code = digits
        // The code is sent automatically once all six digits are in.
        if (digits.length == 6 && panel is Panel.Code && !busy) {
            run {
                // Hiding the panel makes panel no longer Code, so later changes cannot verify the
                // same code twice.
                hidePanel()
                val messageId = userSays(Message.Body.Text(formatCode(digits)))
                verify(digits, messageId)
            }
        }
    }

    fun retry(message: Message) {
        // Only failed bubbles respond; the message returns to SENDING and the suspended network
        // loop runs the same request again.
        if (message.delivery != Delivery.FAILED) return
        val retryFailed = retryFailed ?: return
        this.retryFailed = null
        setDelivery(message.id, Delivery.SENDING)
        haptic(Haptic.TAP)
        retryFailed.complete(Unit)
    }

    fun enterTapped() {
        // Callable both from the Enter panel and from loggedIn's automatic hand-off; whichever
        // comes first consumes pendingLogin.
        if (step != Step.WELCOME_BACK) return
        val login = pendingLogin ?: return
        pendingLogin = null
        finish(Finish.LoggedIn(login.token, login.user))
    }

    fun exitTapped() {
        restart()
    }

    /**
     * Resets progress because phone entry comes before any counted stage; the prompt depends on
     * whether this is a retry or a returning user.
     */
    private suspend fun askPhone(returning: Boolean, again: Boolean = false) {
        isReturning = returning
        step = Step.PHONE
        progress = null
        if (again) {
            say("好，换一个号码吧。")
        } else if (!returning) {
            say("欢迎欢迎！先留个手机号吧，只用来登录，不会给任何人看。")
        } else {
            say("欢迎回来！输一下手机号，我认认你。")
        }
        draft = ""
        show(Panel.Input(InputKind.PHONE))
    }

    private suspend fun checkPhone(messageId: Int) {
        // The format check runs locally, so an invalid number never reaches the server and the
        // phone input reopens.
        if (!isValidPhone(phone)) {
            setDelivery(messageId, Delivery.READ)
            say("这个号码好像不太对，53Hz 目前只支持中国大陆手机号哦。")
            show(Panel.Input(InputKind.PHONE))
            return
        }
        // Only API errors are caught here; disconnects are retried inside network and other
        // failures end the flow.
        val check = try {
            network(messageId) { repository.checkPhone(phone) }
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            show(Panel.Input(InputKind.PHONE))
            return
        }
        // Stored for sayCodeSendError, and the phone is saved as pending before any code is
        // entered.
        phoneRegistered = check.isRegistered
        ChatOnboardingStore.pendingPhone = phone
        // A registered number goes to password login directly for returning users; new users get a
        // choice of login method.
        if (check.isRegistered) {
            if (isReturning) {
                say("找到你啦！")
                askPassword("输入密码就能登录啦。")
            } else {
                say("咦，这个号码已经注册过 53Hz 啦。", "是你本人的话，直接登录就好～")
                step = Step.REGISTERED_CHOICE
                show(Panel.Options(listOf(
                    Option("password_login", "用密码登录", Option.Style.PRIMARY),
                    Option("code_login", "用验证码登录"),
                    Option("change_phone", "换个号码", Option.Style.QUIET),
                )))
            }
            return
        }
        // An unregistered number gets its signup code sent by the check itself.
        check.sendError?.let {
            // A send failure replaces code entry with the error options.
            sayCodeSendError(it)
            return
        }
        // An unregistered returning user is switched to the signup path, since the code has
        // already been sent.
        if (isReturning) {
            say("这个号码还没注册过 53Hz 呢。", "没关系，验证码已经发过去了，验证完我帮你注册一个～")
            isReturning = false
            codePurpose = CodePurpose.SIGNUP
            startCodeEntry()
        } else {
            say("验证码发过去啦，是 6 位数字。")
            codePurpose = CodePurpose.SIGNUP
            startCodeEntry()
        }
    }

    /**
     * messageId is null when no bubble is tied to the request, as when loginWithPassword falls
     * back to a code login.
     */
    private suspend fun sendLoginCode(messageId: Int?) {
        try {
            network(messageId) { repository.sendLoginCode(phone) }
        } catch (error: OnboardingError.Api) {
            if (messageId != null) setDelivery(messageId, Delivery.READ)
            sayCodeSendError(error)
            return
        }
        messageId?.let { setDelivery(it, Delivery.READ) }
        say("验证码发过去啦，是 6 位数字。")
        codePurpose = CodePurpose.LOGIN
        startCodeEntry()
    }

    /**
     * The reset code is only sent here; it is checked later by resetPassword together with the new
     * password.
     */
    private suspend fun sendResetCode(messageId: Int) {
        try {
            network<Unit>(messageId) { repository.sendResetCode(phone) }
        } catch (e: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            sayCodeSendError(e)
            return
        }
        setDelivery(messageId, Delivery.READ)
        say("验证码发过去啦，输进来之后再设新密码。")
        codePurpose = CodePurpose.RESET
        startCodeEntry()
    }

    /** Code 3 = too many codes today, code 9 = number or account blocked. */
    private suspend fun sayCodeSendError(error: OnboardingError.Api) {
        when (error.code) {
            3 -> say(
                if (error.text.contains("设备")) "这台手机今天收验证码的次数有点多了，明天再来试试？"
                else "今天给这个号码发的验证码有点多了，明天再来试试？"
            )
            9 -> say(
                if (error.text.contains("封禁")) "这个账号已被封禁，暂时不能登录。有疑问可以发邮件到 admin@app.example。"
                else "这个号码暂时不能注册。有疑问可以发邮件到 admin@app.example。"
            )
            else -> say(friendly(error.text))
        }
        // Changing the number is always offered; password login is added in front only for a
        // registered number, outside a reset, when the error code is 3.
        val options = mutableListOf(Option("change_phone", "换个号码"))
        if (phoneRegistered && codePurpose != CodePurpose.RESET && error.code == 3) {
            options.add(0, Option("password_login", "用密码登录", Option.Style.PRIMARY))
        }
        // The step must match the offered options, because choose accepts password_login only at
        // REGISTERED_CHOICE or CODE.
        step = if (phoneRegistered) Step.REGISTERED_CHOICE else Step.CODE
        show(Panel.Options(options))
    }

    /**
     * Each fresh code entry clears the typed code and the wrong-code count and restarts the resend
     * timestamp.
     */
    private fun startCodeEntry() {
        step = Step.CODE
        code = ""
        wrongCodeCount = 0
        codeSentAt = System.currentTimeMillis()
        showCodePanel()
    }

    /**
     * Login codes get a password-login shortcut; signup and reset only offer changing the number.
     */
    private fun showCodePanel() {
        step = Step.CODE
        val options = buildList {
            if (codePurpose == CodePurpose.LOGIN) {
                add(Option("password_login", "用密码登录"))
            }
            add(Option("change_phone", "换个号码", Option.Style.QUIET))
        }
        show(Panel.Code(options))
    }

    /**
     * A signup resend repeats the phone check, whose side effect sends the code; only its
     * sendError is read.
     */
    private suspend fun resend() {
        hidePanel()
        val resendId = userSays(Message.Body.Text("重新发送"))
        try {
            when (codePurpose) {
                CodePurpose.SIGNUP -> {
                    val result = network(resendId) { repository.checkPhone(phone) }
                    result.sendError?.let {
                        setDelivery(resendId, Delivery.READ)
                        sayCodeSendError(it)
                        return
                    }
                }
                CodePurpose.LOGIN -> network(resendId) { repository.sendLoginCode(phone) }
                CodePurpose.RESET -> network(resendId) { repository.sendResetCode(phone) }
            }
        } catch (e: OnboardingError.Api) {
            setDelivery(resendId, Delivery.READ)
            sayCodeSendError(e)
            return
        }
        setDelivery(resendId, Delivery.READ)
        say("又发了一条，注意查收～")
        startCodeEntry()
    }

    // ======================= phone → code ==============================

    private suspend fun verify(entered: String, messageId: Int) = when (codePurpose) {
        // A verified signup stores the token and phone as the pending session before fetching
        // state, so an interrupted chat can resume from start.
        CodePurpose.SIGNUP -> try {
            val verified = network(messageId) { repository.verifySignupCode(phone, entered) }
            setDelivery(messageId, Delivery.READ)
            token = verified.token
            ChatOnboardingStore.pendingToken = verified.token
            ChatOnboardingStore.pendingPhone = phone
            // The registration snapshot is the onboarding state the server keeps for the new
            // account; a failed fetch propagates.
            val state = network(null) { repository.state(verified.token) }
            apply(state)
            // A fresh account starts with the name question; a stage past it means onboarding was
            // already under way and is routed to.
            if (state.stage == "name") {
                say("验证成功 ✓")
                askName(afterVerify = true)
            } else {
                say("验证成功 ✓", "欢迎回来！我们接着上次的聊～")
                route(state.stage)
            }
        } catch (e: OnboardingError.Api) {
            codeRejected(e, messageId)
        }
        CodePurpose.LOGIN -> try {
            val login = network(messageId) { repository.loginWithCode(phone, entered) }
            setDelivery(messageId, Delivery.READ)
            loggedIn(login)
        } catch (e: OnboardingError.Api) {
            codeRejected(e, messageId)
        }
        // No server call happens here: the code is kept in resetCode and the new password input
        // opens at once.
        CodePurpose.RESET -> {
            resetCode = entered
            setDelivery(messageId, Delivery.READ)
            say("收到～再设一个新密码吧，8–20 位。")
            step = Step.NEW_PASSWORD
            draft = ""
            show(Panel.Input(InputKind.NEW_PASSWORD))
        }
    }

    // ---- code ----

    // 验证码被拒：抖动并清空输入，按错误类型给出提示和后续选项
    private suspend fun codeRejected(error: OnboardingError.Api, messageId: Int) {
        setDelivery(messageId, Delivery.READ)
        haptic(Haptic.ERROR)
        codeShake++
        code = ""
        when {
            // Code 7 means an expired code and offers a resend; code 9 whose text mentions
            // attempts asks for a new code; any other code 9 is handled like a send error.
            error.code == 7 -> {
                say("验证码过期啦，我再给你发一条？")
                step = Step.CODE
                show(
                    Panel.Options(
                        listOf(
                            Option("resend", "重新发送", Option.Style.PRIMARY),
                            Option("change_phone", "换个号码", Option.Style.QUIET)
                        )
                    )
                )
            }
            error.code == 9 && "尝试次数" in error.text -> {
                say("试错太多次了，重新发一条新的吧。")
                step = Step.CODE
                show(Panel.Options(listOf(Option("resend", "重新发送", Option.Style.PRIMARY))))
            }
            error.code == 9 -> sayCodeSendError(error)
            // Code 6 for an already used code also offers a resend; anything else counts as a
            // wrong code and reopens the code panel.
            error.code == 6 && "已使用" in error.text -> {
                say("这条验证码用过了，我再给你发一条？")
                step = Step.CODE
                show(Panel.Options(listOf(Option("resend", "重新发送", Option.Style.PRIMARY))))
            }
            else -> {
                // The counter is pre-incremented, so the first wrong code gets the gentle line and
                // every later one suggests a resend.
                say(
                    if (++wrongCodeCount == 1) "验证码不对哦，再看看短信？"
                    else "还是不对，要不点「重新发送」换一条？"
                )
                showCodePanel()
            }
        }
    }

    // ---- password ----

    private suspend fun askPassword(prompt: String = "好，输入密码吧。") {
        // Each entry into password login resets the wrong-password count, so the first failure
        // again gets the first hint.
        step = Step.PASSWORD
        wrongPasswordCount = 0
        say(prompt)
        draft = ""
        show(Panel.Input(InputKind.PASSWORD, passwordQuick))
    }

    private suspend fun loginWithPassword(password: String, messageId: Int) {
        try {
            val login = network(messageId) { repository.loginWithPassword(phone, password) }
            setDelivery(messageId, Delivery.READ)
            loggedIn(login)
        } catch (api: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            // An account without a password switches to code login; an account whose registration
            // is unfinished is sent through signup instead.
            if ("还没有设置密码" in api.text || "还没完成注册" in api.text) {
                say("这个账号还没设置过密码，我们用验证码登录吧。")
                if ("还没完成注册" !in api.text) {
                    sendLoginCode(null)
                    return
                }
                // 注册未完成：按新用户重新走验证码注册
                isReturning = false
                // The phone check sends the signup code; both a thrown API error and a returned
                // sendError show the send-error options.
                val check: OnboardingPhoneCheck = try {
                    network(null) { repository.checkPhone(phone) }
                } catch (e: OnboardingError.Api) {
                    sayCodeSendError(e)
                    return
                }
                val sendError = check.sendError
                if (sendError != null) {
                    sayCodeSendError(sendError)
                    return
                }
                say("验证码发过去啦，是 6 位数字。")
                codePurpose = CodePurpose.SIGNUP
                startCodeEntry()
                return
            }
            // Code 9 means the number or account is blocked and reuses the send-error wording and
            // options.
            if (api.code == 9) {
                sayCodeSendError(api)
                return
            }
            // The second and later failures point the user to the code-login quick option shown
            // with the input.
            haptic(Haptic.ERROR)
            say(
                if (++wrongPasswordCount == 1) "密码好像不对，再试一次？"
                else "想不起来也没关系，用验证码登录更快～"
            )
            step = Step.PASSWORD
            show(Panel.Input(InputKind.PASSWORD, passwordQuick))
        }
    }

    /**
     * The reset and the following password login share one catch, so a failed login after a
     * successful reset is reported the same way.
     */
    private suspend fun resetPassword(password: String, messageId: Int) {
        try {
            // The new-password bubble tracks only the reset request; the login after it runs
            // without a bubble.
            network(messageId) { repository.resetPassword(phone, resetCode, password) }
            val login = network(null) { repository.loginWithPassword(phone, password) }
            setDelivery(messageId, Delivery.READ)
            say("改好啦 ✓")
            loggedIn(login)
        } catch (api: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            // A wrong or expired code sends the user back to request a new one.
            if (api.code == 6 || api.code == 7 || api.text.contains("验证码")) {
                say("验证码好像不对或者过期了，我们再来一次？")
                step = Step.FORGOT_CHOICE
                show(
                    Panel.Options(
                        listOf(
                            Option("forgot_reset", "重新获取验证码", Option.Style.PRIMARY),
                            Option("code_login", "直接用验证码登录"),
                        )
                    )
                )
            } else {
                say(friendly(api.text))
                step = Step.NEW_PASSWORD
                show(Panel.Input(InputKind.NEW_PASSWORD))
            }
        }
    }

    /**
     * A login whose onboarding is missing or not required ends the chat; otherwise the login token
     * becomes the pending session and the script continues where the server left off.
     */
    private suspend fun loggedIn(pendingLogin: OnboardingLogin) {
        val onboarding = pendingLogin.onboarding
        if (onboarding == null || !onboarding.required) {
            ChatOnboardingStore.clearPending()
            step = Step.WELCOME_BACK
            this.pendingLogin = pendingLogin
            // A blank theme id leaves the current accent; themeClassic counts only when it is
            // exactly true.
            pendingLogin.user.themeColorId?.takeIf { it.isNotBlank() }?.let {
                applyAccent(it, pendingLogin.user.themeClassic == true)
            }
            haptic(Haptic.SUCCESS)
            say("欢迎回来，${pendingLogin.user.name}！", "大家都还在，进去看看吧～")
            show(Panel.Enter)
            // After 1.4 s the hand-off happens automatically unless the user tapped Enter first.
            pause(1400L)
            enterTapped()
            return
        }
        token = pendingLogin.token
        ChatOnboardingStore.pendingToken = pendingLogin.token
        ChatOnboardingStore.pendingPhone = phone
        // Onboarding fetches the state without a bubble; a disconnect therefore shows the retry
        // option.
        val onboardingState = network(null) { repository.state(pendingLogin.token) }
        apply(onboardingState)
        say("欢迎回来！我们接着上次的聊～")
        route(onboardingState.stage)
    }

    /**
     * The step is set to DONE before the callback, so step-guarded entry points stop responding
     * afterwards.
     */
    private fun finish(finish: Finish) {
        step = Step.DONE
        onFinish(finish)
    }

    /**
     * The draft is pre-filled with any name already known from the server.
     */
    private suspend fun askName(afterVerify: Boolean) {
        step = Step.NAME
        setProgress(1, "名字")
        say(if (afterVerify) "先认识一下吧——我该怎么称呼你？" else "我该怎么称呼你？")
        draft = name
        show(Panel.Input(InputKind.NAME))
    }

    /**
     * A rejected name goes back into the draft so the user can edit it in place.
     */
    private suspend fun answerName(raw: String, cardMsgId: Int) {
        try {
            submit(cardMsgId, "name", raw)
        } catch (err: OnboardingError.Api) {
            setDelivery(cardMsgId, Delivery.READ)
            say(friendly(err.text))
            draft = raw
            show(Panel.Input(kind = InputKind.NAME))
            return
        }
        // The server's stored name wins over the raw input when it is non-empty.
        name = state?.answers?.name?.takeIf { it.isNotEmpty() } ?: raw
        // 按名字哈希挑一句固定的回应
        val replies = listOf(
            "${this@OnboardingChatModel.name}，好名字！",
            "${this@OnboardingChatModel.name}，好好听！",
            "记住啦，${this@OnboardingChatModel.name}！",
        )
        // The reply is fixed per name: a name whose hashCode is 7 gets 7 % 3 = 1, the second
        // reply.
        say(replies[abs(this@OnboardingChatModel.name.hashCode()) % replies.size])
        askAge()
    }

    /**
     * Stage 4; the color panel is answered through chooseColor rather than choose.
     */
    private suspend fun askColor() {
        step = Step.COLOR
        setProgress(4, "颜色")
        say("挑一个你喜欢的颜色吧～")
        show(Panel.Colors)
    }

    /**
     * The opening variant, used after a color pick, first shows the portrait card and pauses
     * before asking.
     */
    private suspend fun askGender(opening: Boolean = false) {
        step = Step.GENDER
        setProgress(5, "性别")
        if (opening) {
            append(Message.Role.BOT, Message.Body.Portrait(full = false))
            haptic(Haptic.SOFT)
            pause(600)
            say("很好看！", "你是女生吗？")
        } else {
            say("你是女生吗？")
        }
        show(
            Panel.Options(
                listOf(
                    Option(id = "F", title = "是"),
                    Option(id = "M", title = "不是"),
                ),
            ),
        )
    }

    /**
     * The next step runs only after the answer is accepted; a rejection re-asks the gender
     * question.
     */
    private suspend fun answerGender(option: Option) {
        val id = userSays(Message.Body.Text(option.title))
        submitAnswer(id, "gender", option.id) {
            askQuizReady(option)
        }
    }

    /** The gender answer opens the quiz: the option id becomes the gender, then the tag quiz is offered. */
    private suspend fun askQuizReady(option: Option) {
        // Records the gender locally and opens the quiz as a first-time intro.
        gender = option.id
        askTags(true)
    }

    /**
     * Only two common bands are offered first; "age_none" leads to the full list.
     */
    private suspend fun askAge() {
        step = Step.AGE
        setProgress(2, "年龄")
        say("你是 00 后还是 05 后？")
        show(
            Panel.Options(
                listOf(
                    Option(id = "00", title = "00 后"),
                    Option(id = "05", title = "05 后"),
                    Option(id = "age_none", title = "都不是", style = Option.Style.QUIET),
                ),
            ),
        )
    }

    /**
     * Server bands when present, otherwise the built-in list; each key becomes the option id that
     * answerAge submits.
     */
    private fun moreAgeOptions(): List<Option> =
        (state?.ageBands?.takeIf { it.isNotEmpty() } ?: fallbackAgeBands).map {
            Option(id = it.key, title = it.label)
        }


    /**
     * The echo uses the option title, and the two special ids return before anything is submitted.
     */
    private suspend fun answerAge(option: Option) {
        val age = option.title
        val messageId = userSays(Message.Body.Text(age))
        if (option.id == "age_none") {
            step = Step.AGE_MORE
            say("那你是？")
            show(Panel.Options(moreAgeOptions()))
            return
        }
        if (option.id == "under18") {
            step = Step.MINOR_CONFIRM
            say("确认一下，你还未满 18 岁，对吗？")
            show(
                Panel.Options(
                    listOf(
                        Option("minor_yes", "是的，未满 18 岁"),
                        Option("minor_no", "点错了", Option.Style.PRIMARY),
                    )
                )
            )
            return
        }
        try {
            submit(messageId, "age_band", option.id)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            show(Panel.Options(moreAgeOptions()))
            return
        }
        // Spaces are removed for the summary, so "00 后" is stored as "00后".
        ageLabel = age.replace(" ", "")
        val remark = if (option.id == "75" || option.id == "earlier") "好嘞，记住啦！这里也有不少和你同龄的朋友。" else "好嘞，记住啦！你会在这里遇到很多同龄人。"
        say(remark)
        // The password question comes only when the server's stage after this answer is
        // "password"; otherwise color follows.
        if (state?.stage == "password") {
            askSetPassword()
        } else {
            askColor()
        }
    }

    private suspend fun askSetPassword() {
        step = Step.SET_PASSWORD
        setProgress(3, "密码")
        say("再设个密码吧，换手机或者收不到验证码的时候也能登录。")
        draft = ""
        show(Panel.Input(InputKind.NEW_PASSWORD, placeholder = setPasswordPlaceholder))
    }

    /**
     * Error code 2 skips straight to the color question; other errors reopen the password input.
     */
    private suspend fun answerPassword(password: String, messageId: Int) {
        try {
            submit(messageId, "password", password)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            if (error.code == 2) {
                askColor()
            } else {
                step = Step.SET_PASSWORD
                show(Panel.Input(InputKind.NEW_PASSWORD, placeholder = setPasswordPlaceholder))
            }
            return
        }
        haptic(Haptic.SUCCESS)
        say("记好啦 🔒")
        askColor()
    }

    /**
     * confirmed is true when the server already recorded the minor stage; false submits the
     * under-18 answer first, tied to the latest user bubble.
     */
    private suspend fun minorGoodbye(confirmed: Boolean) {
        if (!confirmed) {
            // Report the latest user message as the under-18 age answer.
            val id = messages.findLast { it.role == Message.Role.USER }?.id ?: return
            // A rejected submission shows the confirmation options again instead of the goodbye.
            try {
                submit(id, "age_band", "under18")
            } catch (error: OnboardingError.Api) {
                setDelivery(id, Delivery.READ)
                say(friendly(error.text))
                show(
                    Panel.Options(
                        listOf(
                            Option("minor_yes", "是的，未满 18 岁"),
                            Option("minor_no", "点错了", Option.Style.PRIMARY),
                        )
                    )
                )
                return
            }
        }
        // The flow ends on the exit panel; exitTapped restarts the whole chat.
        step = Step.MINOR
        progress = null
        say("你好呀！谢谢你喜欢 53Hz。", "不过这里有陌生人社交。虽然我们做了很多防护，还是担心会有漏网的不良信息碰到你。", "我们非常期待你！等过几年你成年了再来，我们会一直在这里等你。")
        show(Panel.Exit)
    }

    /**
     * Empty without a state, which lets askTags and askRound skip straight to MBTI.
     */
    private val rounds: List<OnboardingRound>
        get() = state?.rounds ?: emptyList()

    private val sources: List<OnboardingSource>
        get() = state?.sources ?: emptyList()

    /** 闪答总题数：各轮标签 + MBTI + （有来源选项时）来源。 */
    private val quizQuestionCount: Int
        get() = rounds.size + 1 + (if (sources.isNotEmpty()) 1 else 0)

    /**
     * True once the server has any MBTI answer, including "unknown".
     */
    private val mbtiAnswered: Boolean
        get() = (state?.answers?.mbti ?: "").isNotEmpty()

    /**
     * Only pending when the server offers sources and none has been answered yet.
     */
    private val sourcePending: Boolean
        get() = sources.isNotEmpty() && (state?.answers?.source ?: "").isEmpty()

    /**
     * Both resume paths and the gender answer land here; the quiz only opens if a tag round, MBTI
     * or source question is still open.
     */
    private suspend fun askTags(intro: Boolean = false) {
        step = Step.TAGS
        val tags = state?.answers?.tags ?: emptyMap()
        // 从第一道还没答的标签轮接着问；全部答过则停在末尾
        val firstOpen = rounds.indexOfFirst { tags[it.key] == null }
        // Example: with tags answered for the first two of four rounds, roundIndex is 2; with all
        // four answered it becomes 4.
        roundIndex = if (firstOpen < 0) rounds.size else firstOpen
        // Quiz totals restart here, so time from an interrupted earlier session is not counted.
        if (roundIndex < rounds.size || !mbtiAnswered || sourcePending) {
            quizMillis = 0L
            quizCount = 0
            setProgress(6, "闪答")
            // The short resume line is used when this is not the first entry and some part was
            // already answered.
            if (!intro && (roundIndex != 0 || mbtiAnswered)) {
                say("闪答还没做完，准备好了就接着来～")
            } else {
                say(
                        "接下来是快速闪答！",
                        "凭第一感觉选，每题 5 秒，看看你能超过多少用户～",
                        "准备好了吗？",
                    
                )
            }
            step = Step.QUIZ_READY
            show(Panel.Options(listOf(Option("quiz_start", "开始！", Option.Style.PRIMARY))))
            return
        }
        // Nothing is left to ask, so the quiz is closed and the chat moves to the invite or
        // summary.
        endQuiz()
        afterQuiz()
    }

    /**
     * Past the last tag round, MBTI comes first, then the source question, then the end of the
     * quiz.
     */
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
        // Example: asking round index 1 with three rounds plus MBTI and a source gives the detail
        // "2/5".
        setProgress(6, "闪答", "${roundIndex + 1}/$quizQuestionCount")
        say(round.question, fast = true)
        show(Panel.Options(round.options.map { Option(it.key, it.label) } + Option("skip", "跳过", Option.Style.QUIET)))
        startQuizClock()
    }

    /**
     * Skips still submit and advance but do not add time or count toward the quiz score.
     */
    private suspend fun answerTag(option: Option) {
        val round = rounds.getOrNull(roundIndex) ?: return
        if (option.id != "skip") countQuizAnswer()
        val messageId = userSays(Message.Body.Text(option.title), true)
        submitAnswer(messageId, "tag", option.id, round.key) {
            // The index only advances if the same round is still current after the submit's state
            // refresh.
            if (rounds.getOrNull(roundIndex) == round) roundIndex++
            askRound()
        }
    }

    /**
     * The MBTI question is numbered after the last tag round, and gets the longer limit.
     */
    private suspend fun askMbti() {
        step = Step.MBTI
        setProgress(6, "闪答", "${rounds.size + 1}/$quizQuestionCount")
        say(if (sources.isEmpty()) "最后一题！你的 MBTI 是？" else "你的 MBTI 是？", fast = true)
        show(Panel.Mbti)
        startQuizClock(8000L)
    }

    /**
     * Choosing "unknown" is submitted but not counted as a quiz answer.
     */
    private suspend fun answerMbti(option: Option) {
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
        // The source question is always the last one, so it shows "total/total".
        setProgress(6, "闪答", "$quizQuestionCount/$quizQuestionCount")
        say("最后一题！你是从哪里知道 53Hz 的？", fast = true)
        show(Panel.Options(sources.map { Option(it.key, it.label) } + Option("skip", "跳过", Option.Style.QUIET)))
        startQuizClock()
    }

    /**
     * The chosen source is looked up before submitting, so its allowDetail flag can decide the
     * follow-up.
     */
    private suspend fun answerSource(option: Option) {
        val source = sources.firstOrNull { it.key == option.id }
        if (option.id != "skip") countQuizAnswer()
        val messageId = userSays(Message.Body.Text(option.title), fast = true)
        try {
            submit(messageId, "source", option.id)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            // Fall back to "skip"; only a cancellation is passed on.
            runCatching { submit(messageId, "source", "skip") }
                .exceptionOrNull()
                ?.let { if (it is CancellationException) throw it }
        }
        endQuiz()
        // The detail question is asked only when the server kept this source as the answer, not
        // after a fallback skip.
        if (source != null && source.allowDetail && state?.answers?.source == source.key) {
            askSourceDetail(source)
        } else {
            afterQuiz()
        }
    }

    private suspend fun askSourceDetail(source: OnboardingSource) {
        step = Step.SOURCE_DETAIL
        sourceDetailKey = source.key
        say("是在哪儿看到的呀？随便说说～")
        showSourceDetailInput(source)
    }

    /**
     * The skip option is always present; a blank or missing placeholder falls back to the built-in
     * hint.
     */
    private fun showSourceDetailInput(source: OnboardingSource?) {
        step = Step.SOURCE_DETAIL
        show(
            Panel.Input(
                InputKind.DETAIL,
                listOf(Option("detail_skip", "跳过", Option.Style.QUIET)),
                source?.detailPlaceholder?.takeIf { it.isNotBlank() } ?: "比如某个群、某个博主",
            ),
        )
    }

    /**
     * The detail is sent under the key stored by askSourceDetail; without a token the flow stops.
     */
    private suspend fun answerSourceDetail(detail: String, messageId: Int) {
        val currentToken = token ?: return
        try {
            val next = network(messageId) {
                repository.sourceDetail(currentToken, sourceDetailKey, detail)
            }
            apply(next)
            setDelivery(messageId, Delivery.READ)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            draft = detail
            showSourceDetailInput(sources.firstOrNull { it.key == sourceDetailKey })
            return
        }
        say("收到～")
        askInvite()
    }

    /**
     * Moves the time measured at the last tap into the running total and clears it.
     */
    private fun countQuizAnswer() {
        quizMillis += quizTapMillis
        quizCount += 1
        quizTapMillis = 0L
    }

    /**
     * elapsedRealtime is used for timing, so wall-clock changes do not affect the measured answer
     * time.
     */
    private fun startQuizClock(limitMs: Long = 5_000L) {
        quizTimer?.cancel()
        quizExpired = false
        quizLimit = limitMs
        quizClock = SystemClock.elapsedRealtime()
        quizTimer = scope.launch {
            delay(limitMs)
            quizExpired = true
        }
    }

    /**
     * Returns the milliseconds since the clock started, or 0 when no clock was running.
     */
    private fun stopQuizClock(): Long {
        quizTimer?.cancel()
        quizTimer = null
        val elapsed = quizClock?.let { SystemClock.elapsedRealtime() - it } ?: 0L
        quizClock = null
        quizExpired = false
        return elapsed
    }

    /**
     * The header switches to the intro stage before the quiz totals are uploaded.
     */
    private suspend fun endQuiz() {
        stopQuizClock()
        setProgress(6, "自我介绍", done = true)
        val token = token
        // With no counted answers or no token, nothing is sent and quizResult keeps its previous
        // value.
        if (quizCount <= 0 || token == null) {
            quizMillis = 0
            quizCount = 0
            return
        }
        val millis = quizMillis.toInt()
        // Only a cancellation is rethrown; any other failure gives null and the local fallback
        // below.
        val result = runCatching {
            awaitingReply { repository.quiz(token, millis, quizCount) }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (result != null) {
            apply(result)
            quizResult = result.quiz
        } else {
            // Without a server reply, keep the locally measured time and question count.
            quizResult = OnboardingQuiz(millis, quizCount, null, "")
        }
        quizMillis = 0
        quizCount = 0
    }

    // --- 答完全部题后：要邀请码 vs 直接完事 -------------------------------

    private suspend fun afterQuiz() {
        // An invite that was already answered, including a skip, goes straight to the summary.
        if ((state?.answers?.invite ?: "").isEmpty()) askInvite() else finishQuiz()
    }

    /**
     * The reward length comes from the server and falls back to 7 days when missing or not
     * positive.
     */
    private suspend fun askInvite() {
        step = Step.INVITE
        setProgress(6, "自我介绍", done = true)
        // Example: inviteDays of 0 or null gives 7; a value of 30 is shown as 30.
        val days = state?.inviteDays?.takeIf { it > 0 } ?: 7
        val source = state?.answers?.source
        // A short lead-in + the Pro reward, then the input panel mounts under it.
        val lead = if (source == "friend") "朋友有给你邀请码吗？" else "对了，有邀请码吗？"
        say(
            lead,
            "填上的话你能得到 $days 天 Pro 会员，" +
                "邀请你的人也有奖励～没有的话跳过就好。",
        )
        draft = ""
        showInviteInput()
    }

    private fun showInviteInput() {
        step = Step.INVITE
        // The input panel is the ask; a single quiet "跳过" option sits with it.
        show(
            Panel.Input(
                InputKind.INVITE,
                listOf(Option("invite_skip", "没有，跳过", Option.Style.QUIET)),
                "输入邀请码",
            ),
        )
    }

    /**
     * On success the server state is applied and the second value, when non-null, is the number of
     * reward days granted.
     */
    private suspend fun answerInvite(code: String, messageId: Int) {
        val token = token ?: return
        val result = try {
            network(messageId) { repository.invite(token, code) }.also {
                apply(it.first)
                setDelivery(messageId, Delivery.READ)
            }
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            when {
                // Code 3 moves on as a skip, and code 2 goes straight to the summary.
                error.code == 3 -> {
                    say("试了好几次都不对，先跳过吧，不影响后面～")
                    skipInvite(null)
                    return
                }

                error.code == 2 -> { finishQuiz(); return }
                // 写错了邀请码：输入回填，让用户就地改。
                error.code == 6 && error.text.contains("邀请码无效") -> {
                    haptic(Haptic.ERROR)
                    say("这个邀请码好像不对，再核对一下？")
                    draft = code
                    showInviteInput()
                    return
                }
                else -> {
                    haptic(Haptic.ERROR)
                    say(friendly(error.text))
                    draft = code
                    showInviteInput()
                    return
                }
            }
        }
        // Success: acknowledge the reward when one was granted, then move on.
        result.second?.let { days ->
            haptic(Haptic.SUCCESS)
            say("邀请码用上啦 🎉 $days 天 Pro 会员已经到账～")
        }
        finishQuiz()
    }

    /**
     * The "skip" value is sent as the invite code itself; any API error is ignored and the flow
     * still moves on.
     */
    private suspend fun skipInvite(messageId: Int?) {
        val t = token ?: return
        try {
            network(messageId) { repository.invite(t, "skip") }.let { apply(it.first) }
            if (messageId != null) setDelivery(messageId, Delivery.READ)
        } catch (e: OnboardingError.Api) {
            // Skipping is best effort: the flow goes on to the wrap-up either way.
            if (messageId != null) setDelivery(messageId, Delivery.READ)
        }
        finishQuiz()
    }

    /**
     * Builds the closing sequence: quiz summary card, portrait card, then the intro draft.
     */
    private suspend fun finishQuiz() {
        step = Step.INTRO
        setProgress(6, "自我介绍", done = true)

        // Stage 1: the quiz result card, then a comment on the beat percentage.
        val quiz = quizResult ?: state?.quiz
        // The card appears only when a result exists with at least one counted answer.
        if (quiz != null && quiz.count > 0) {
            say("最后来个总结吧～")
            // totalMs becomes seconds for the card, so 12340 ms shows as 12.34.
            append(Message.Role.BOT, Message.Body.QuizResult(quiz.totalMs / 1000.0, quiz.beatPercent, quiz.peerLabel))
            haptic(Haptic.SUCCESS)
            pause(1600)
            quizComment(quiz.beatPercent)?.let { say(it) }
        } else {
            haptic(Haptic.SUCCESS)
            say("全填完啦，辛苦啦！🎉")
        }

        // Stage 2: the portrait card.
        say("这些已经足够拼凑出一个真实的你了。")
        append(Message.Role.BOT, Message.Body.Portrait(full = true))
        haptic(Haptic.SOFT)
        pause(900)

        // Stage 3: write a self-introduction straight away.
        writeIntro("我现在比较懂你了～这是我帮你写的一段自我介绍，你可以随意改：")
    }

    // -- AI 自我介绍: editable, with regeneration --

    /** Write (or rewrite) the user's self-introduction. */
    private suspend fun writeIntro(announce: String) {
        // The loading card stays for at least 1.2 s, so a fast reply still shows it.
        step = Step.INTRO
        say(announce)
        val index = append(Message.Role.BOT, Message.Body.IntroLoading)
        val started = System.currentTimeMillis()
        // Any failure except cancellation becomes null and is treated like an empty reply.
        val text = runCatching { repository.intro(token.orEmpty(), introVariant) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        // Keep the loading card up for at least 1.2s, then remove it.
        val elapsed = System.currentTimeMillis() - started
        // Example: a reply after 500 ms waits another 700 ms; a reply after 2 s waits no longer.
        if (elapsed < 1_200) pause(1_200 - elapsed)
        // The loading card is removed by its id, which append returned.
        messages.removeAll { it.id == index }
        scrollTick++
        if (text.isNullOrEmpty()) {
            say("网络开小差了，没写出来。再试一次？")
            // Nothing was written: offer another try or writing it by hand.
            introText = ""
            show(
                Panel.Options(
                    listOf(
                        Option("intro_again", "再写一次", style = Option.Style.PRIMARY),
                        Option("intro_edit", "我自己写"),
                    )
                )
            )
        } else {
            introText = text
            showIntro(text)
        }
    }

    /** Types the intro out two characters at a time, then offers to publish, edit or regenerate it. */
    private suspend fun showIntro(text: String) {
        // introShown maps the card's id to how many characters are visible, which the UI reads to
        // reveal the text progressively.
        step = Step.INTRO
        val id = append(Message.Role.BOT, Message.Body.Intro(text))
        haptic(Haptic.SOFT)
        var shown = 0
        while (shown < text.length) {
            // Two characters every 28 ms: a 40-character intro takes 20 steps, about 560 ms.
            shown = minOf(text.length, shown + 2)
            introShown[id] = shown
            // Since shown grows by 2, the scroll nudge fires at every 16th character, that is
            // every eighth step, plus once at the end.
            if (shown % 16 == 0) {
                scrollTick++
            }
            pause(28L)
        }
        scrollTick++
        pause(200L)
        show(
            Panel.Options(
                listOf(
                    Option("intro_publish", "\u770b\u8d77\u6765\u5f88\u4e0d\u9519\uff01\u53d1\u5e03\uff01", Option.Style.PRIMARY),
                    Option("intro_edit", "\u6211\u8981\u6539\u4e00\u4e0b"),
                    Option("intro_again", "\u6362\u4e00\u6bb5 \u21bb", Option.Style.QUIET),
                )
            )
        )
    }

    /** Publishes the intro as a post; on an API error the text goes back into the editor. */
    private suspend fun publish(text: String) {
        // Text is trimmed before publishing; a missing token or empty text returns before anything
        // is posted.
        val body = text.trim()
        val token = token ?: return
        if (body.isEmpty()) return
        step = Step.PUBLISHING
        val messageId = userSays(Message.Body.Post(body))
        try {
            val diaryOid = network(messageId) { repository.publish(token, body) }
            setDelivery(messageId, Delivery.READ)
            // Remembered so the UI can mark the bubble that became the published post.
            publishedMessageId = messageId
            haptic(Haptic.SUCCESS)
            progress = null
            say("\u53d1\u51fa\u53bb\u5566\uff01")
            pause(500L)
            // The pending session is cleared only after the post succeeds and just before finish,
            // so a failure leaves the session resumable.
            ChatOnboardingStore.clearPending()
            finish(Finish.Published(token, diaryOid, body))
            return
        } catch (e: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(e.text))
        }
        draft = body
        step = Step.EDIT_INTRO
        show(Panel.Input(InputKind.INTRO))
    }

    /** Submits an answer and runs [then] afterwards; an API error is told in the chat instead. */
    private suspend fun submitAnswer(
        messageId: Int,
        field: String,
        value: String,
        round: String? = null,
        then: suspend () -> Unit,
    ) {
        // Only API errors are caught; each known field re-asks its own question, and other fields
        // just stop after the message.
        try {
            submit(messageId, field, value, round)
        } catch (e: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(e.text))
            when (field) {
                "color" -> askColor()
                "gender" -> askGender()
                "tag" -> askRound()
                "mbti" -> askMbti()
            }
            return
        }
        then()
    }

    /**
     * Returns the server's accepted flag after applying the new state; callers here only rely on
     * the thrown error.
     */
    private suspend fun submit(messageId: Int, field: String, value: String, round: String? = null): Boolean {
        // With no token an API error is raised, so it follows the same path as a server rejection.
        val token = token
            ?: throw OnboardingError.Api(6, "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1\u624b\u673a\u53f7")
        val (state, accepted) = network(messageId) { repository.answer(token, field, value, round) }
        apply(state)
        setDelivery(messageId, Delivery.READ)
        return accepted
    }

    /**
     * Repeats the work until it succeeds or throws something other than OnboardingError.Network,
     * marking the bubble DELIVERED on success; busy is always reset on exit.
     */
    private suspend fun <T> network(messageId: Int?, work: suspend () -> T): T {
        try {
            while (true) {
                // busy goes true again on each attempt, including one started by a retry.
                busy = true
                try {
                    val result = awaitingReply(work)
                    messageId?.let { setDelivery(it, Delivery.DELIVERED) }
                    return result
                } catch (err: OnboardingError.Network) {
                    // busy drops before waiting, so the retry tap is not blocked by the busy
                    // guards.
                    busy = false
                    haptic(Haptic.ERROR)
                    if (messageId != null) {
                        setDelivery(messageId, Delivery.FAILED)
                        // Only one disconnect note is kept even when several bubbles fail.
                        val already = messages.any {
                            it.role == Message.Role.SYSTEM && it.body == Message.Body.Text("网络好像断开了，点一下没发出去的消息重试")
                        }
                        if (!already) {
                            append(Message.Role.SYSTEM, Message.Body.Text("网络好像断开了，点一下没发出去的消息重试"))
                        }
                    } else {
                        say("网络好像不太好，连上了点一下重试～")
                        show(Panel.Options(listOf(Option("retry_last", "重试", Option.Style.PRIMARY))))
                    }
                    // Suspend until the user asks to retry, then run the work again.
                    val deferred = CompletableDeferred<Unit>()
                    // The deferred is published before waiting, so retry or restart can release
                    // this loop.
                    retryFailed = deferred
                    deferred.await()
                }
            }
        } finally {
            busy = false
        }
    }

    /**
     * The delayed job shows typing only when the work takes longer than 300 ms; finally hides it
     * whether the work succeeded or threw.
     */
    private suspend fun <T> awaitingReply(work: suspend () -> T): T {
        // Show the typing indicator only if the reply takes longer than a moment.
        val job = scope.launch {
            delay(300)
            typing = true
            scrollTick++
        }
        try {
            return work()
        } finally {
            job.cancel()
            typing = false
        }
    }

    /**
     * Server values override local ones only when non-empty, so missing answers do not erase what
     * the user already picked.
     */
    private fun apply(state: OnboardingState) {
        this.state = state
        ChatOnboardingStore.showGreeting = state.showGreeting
        if (state.colors.isNotEmpty()) colors = state.colors
        if (state.mbti.isNotEmpty()) mbtiTypes = state.mbti
        val a = state.answers
        if (a.name.isNotEmpty()) name = a.name
        // The accent changes only when the stored color differs; an unknown id leaves color null
        // but still updates the theme.
        if (a.color.isNotEmpty() && this.color?.id != a.color) {
            val match = this.colors.find { it.id == a.color }
            color = match
            applyAccent(a.color)
        }
        if (a.gender.isNotEmpty()) gender = a.gender
        // The label comes from the server's bands only; an unknown key gives an empty label.
        if (a.ageBand.isNotEmpty()) ageLabel = state.ageBands.find { it.key == a.ageBand }?.label?.replace(" ", "") ?: ""
        if (a.mbti.isNotEmpty() && a.mbti != "unknown") mbtiLabel = a.mbti
        // Tag labels are rebuilt on every apply, leaving out skipped rounds and picks with no
        // matching option.
        tagLabels = state.rounds.mapNotNull { round ->
            val pick = a.tags[round.key]
            if (pick != null && pick != "skip") round.options.find { it.key == pick }?.label else null
        }
    }

    /**
     * Updates the app theme and the local accent together, so the chat and the rest of the app
     * agree.
     */
    private fun applyAccent(themeId: String, classic: Boolean = false) {
        ThemeStore.updateColorById(themeId, classic)
        accentId = themeId
    }

    /**
     * Each user action replaces the running script, which also cancels any pause or server call
     * inside it.
     */
    private fun run(block: suspend () -> Unit) {
        flow?.cancel()
        flow = scope.launch { block() }
    }

    private suspend fun pause(millis: Long) {
        delay(millis)
    }

    /**
     * Convenience overload so callers can pass lines directly.
     */
    private suspend fun say(vararg lines: String, fast: Boolean = false) = say(lines.asList(), fast)

    /**
     * Starting a bot reply marks the user's last delivered bubble as read.
     */
    private suspend fun say(lines: List<String>, fast: Boolean = false) {
        markLastUserRead()
        // Typing time per line is capped: 20 characters take 420 + 20×18 = 780 ms, 50 characters
        // would be 1320 and are capped at 1050 ms; fast mode uses 280 + 10 per character, capped
        // at 550 ms.
        for (line in lines) {
            typing = true
            scrollTick++
            pause(minOf(if (fast) 550L else 1050L, (if (fast) 280L else 420L) + line.length * (if (fast) 10L else 18L)))
            typing = false
            messages.add(Message(makeId(), Message.Role.BOT, Message.Body.Text(line), System.currentTimeMillis()))
            scrollTick++
            haptic(Haptic.SOFT)
            pause(if (fast) 80L else 160L)
        }
    }

    /**
     * Returns the new id so callers can later update or remove this message.
     */
    private fun append(role: Message.Role, body: Message.Body): Int {
        val id = ++nextId
        messages += Message(id, role, body, System.currentTimeMillis())
        scrollTick++
        return id
    }

    /**
     * Uses the same counter as append, so user and bot messages never share an id.
     */
    private fun makeId(): Int = ++nextId


    // ===================== 气泡投递状态 =====================
    private fun setDelivery(id: Int, d: Delivery) {
        // An unknown id is ignored, which covers messages already removed.
        val i = messages.indexOfFirst { it.id == id }
        if (i < 0) return
        // READ 不会退回 DELIVERED。
        if (messages[i].delivery == Delivery.READ && d == Delivery.DELIVERED) return
        // Any status other than FAILED, SENDING included, also removes the disconnect note.
        messages[i] = messages[i].copy(delivery = d)
        // 不是 FAILED 时一并清掉那条提示重试的系统消息。
        if (d != Delivery.FAILED) messages.removeAll {
            it.role == Message.Role.SYSTEM &&
                    it.body == Message.Body.Text("网络好像断开了，点一下没发出去的消息重试")
        }
    }

    /** 用户一句话的发送气泡：先置发送中，停顿后标为送达。返回消息 id。 */
    private suspend fun userSays(body: Message.Body, fast: Boolean = false): Int {
        val id = makeId()
        messages += Message(id, Message.Role.USER, body, System.currentTimeMillis(), Delivery.SENDING)
        scrollTick++
        haptic(Haptic.TAP)
        // The bubble shows SENDING for 220 ms, 120 ms in fast mode, before turning DELIVERED.
        pause(if (fast) 120L else 220L)
        setDelivery(id, Delivery.DELIVERED)
        return id
    }

    /** 把最后一条用户消息的"送达"记成"已读"。 */
    private fun markLastUserRead() {
        // Only a DELIVERED bubble becomes READ; SENDING or FAILED bubbles keep their state.
        val i = messages.indexOfLast { it.role == Message.Role.USER }
        if (i >= 0 && messages[i].delivery == Delivery.DELIVERED)
            messages[i] = messages[i].copy(delivery = Delivery.READ)
    }

    /** 记下选中的选项，停顿后收起面板，再清掉选中状态。 */
    private suspend fun confirmPick(id: String) {
        // The picked option stays highlighted for 200 ms, the panel closes, and the lock is
        // released 100 ms later.
        pickedOptionId = id
        haptic(Haptic.TAP)
        pause(200L)
        hidePanel()
        pause(100L)
        pickedOptionId = null
    }

    /**
     * A new panel always clears any pick highlight so its options start unlocked.
     */
    private fun show(next: Panel) {
        pickedOptionId = null
        panel = next
        scrollTick++
    }

    private fun hidePanel() {
        panel = Panel.None
        scrollTick++
    }

    /**
     * Replaces the whole progress value, so detail and done fall back to their defaults unless
     * passed.
     */
    private fun setProgress(index: Int, label: String, detail: String? = null, done: Boolean = false) {
        progress = Progress(index, label, detail, done)
    }
}
