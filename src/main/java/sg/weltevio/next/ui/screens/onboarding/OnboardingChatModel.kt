package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import sg.weltevio.next.data.local.ChatOnboardingStore

/**
 * Holds the whole onboarding chat as Compose snapshot state, so any change to these fields updates
 * the UI; coroutine work runs in the given scope.
 */
class OnboardingChatModel(
    private val scope: CoroutineScope,
    private val repository: OnboardingRepository,
    private val haptic: (Haptic) -> Unit,
) {

    companion object {
        const val NETWORK_NOTE = "网络好像断开了，点一下没发出去的消息重试"
        /**
         * The MBTI quiz gets 8 s against 5 s for other quizzes; quizLimit defaults to the shorter
         * value.
         */
        const val QUIZ_MBTI_MILLIS = 8000L
        const val QUIZ_MILLIS = 5000L
        // 回复提示出现前的延迟
        const val REPLY_INDICATOR_DELAY_MILLIS = 300L
        /**
         * Paired with codeSentAt, which stays 0 until a code is first sent.
         */
        const val RESEND_SECONDS = 60
        const val STEP_COUNT = 6

        /**
         * Colours start from this list so the picker has options before any are loaded; the
         * accentId default "red" matches its first id.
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
         * Ordered youngest to oldest; the id is the key and the label is the text shown.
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
         * All 16 MBTI types, so the picker is complete before any list is loaded.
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
    }

    // 触觉语义枚举，由 UI 映射到实际触发
    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    /**
     * Private conversation stages; which one is current lives in step, which starts at ENTRY.
     */
    private enum class Step {
        ENTRY, PHONE, REGISTERED_CHOICE, CODE, PASSWORD, FORGOT_CHOICE, NEW_PASSWORD,
        NAME, AGE, AGE_MORE, MINOR_CONFIRM, MINOR, SET_PASSWORD, COLOR,
        GENDER, QUIZ_READY, TAGS, MBTI, SOURCE, SOURCE_DETAIL, INVITE, INTRO, EDIT_INTRO,
        PUBLISHING, WELCOME_BACK, DONE,
    }

    private enum class CodePurpose { SIGNUP, LOGIN, RESET }

    val messages = mutableStateListOf<Message>()
    var typing by mutableStateOf(false)
        private set
    var panel by mutableStateOf<Panel>(Panel.None)
        private set

    // 吸顶进度条状态
    var progress by mutableStateOf<Progress?>(null)
        private set

    // 最近一次被点选的选项
    var pickedOptionId by mutableStateOf<String?>(null)
        private set

    // 强调色 id
    var accentId by mutableStateOf("red")
        private set

    // 轮次 → 开场文案条数
    val introShown = mutableStateMapOf<Int, Int>()
    private var introVariant = 0

    // 最近一次发送验证码的时间
    var codeSentAt by mutableLongStateOf(0L)
        private set

    // 验证码错误抖动计数
    var codeShake by mutableIntStateOf(0)
        private set

    // 滚动触发计数
    var scrollTick by mutableIntStateOf(0)
        private set

    // 共用忙碌态
    var busy by mutableStateOf(false)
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
    private var quizMillis = 0L
    private var quizCount = 0
    private var quizResult: OnboardingQuiz? = null

    // 交卷时刻
    private var quizTapMillis = 0L

    // 测试计时
    var quizClock by mutableStateOf<Long?>(null)
        private set
    /**
     * Starts at the 5 s limit.
     */
    var quizLimit by mutableLongStateOf(QUIZ_MILLIS)
        private set

    // 倒计时已到点
    var quizExpired by mutableStateOf(false)
        /**
         * Unlike the other fields, code elsewhere in the module can set this, not only this class.
         */
        internal set

    // 是否为回头用户
    private var isReturning = false

    var draft by mutableStateOf("")
    var code by mutableStateOf("")
    /**
     * Read once when the model is built; later changes to the store do not update this field.
     */
    var agreed by mutableStateOf(ChatOnboardingStore.agreed)
    var showAgreementSheet by mutableStateOf(false)

    // 由宿主设置的结束回调
    var onFinish: (Finish) -> Unit = {}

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

    private var step = Step.ENTRY
    private var phone = ""
    private var codePurpose = CodePurpose.SIGNUP
    private var resetCode = ""
    private var introText = ""
    private var token: String? = null
    private var wrongCodeCount = 0
    private var wrongPasswordCount = 0
    private var sourceDetailKey = ""
    private var nextId = 0
    private var roundIndex = 0
    private var started = false
    private var state: OnboardingState? = null
    private var flow: Job? = null

    private var pendingLogin: OnboardingLogin? = null
    private var phoneRegistered = false
    /**
     * Nullable and stays null until something assigns a deferred.
     */
    private var retryFailed: CompletableDeferred<Unit>? = null

    private val passwordQuick = listOf(
        Option("forgot", "忘记密码"),
        Option("code_login", "用验证码登录"),
        Option("change_phone", "换个号码", Option.Style.QUIET),
    )
    private val setPasswordPlaceholder = "8–20 位密码"
}
