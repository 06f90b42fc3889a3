package sg.weltevio.next.ui.screens.onboarding

import kotlinx.coroutines.CompletableDeferred

class OnboardingChatModel(
    /** 触觉钩子：UI 在宿主注入真实实现，默认 no-op */
    internal val haptic: (Haptic) -> Unit = {}
) {
    // ── 内部状态 ──
    private var step = Step.ENTRY
    private var isReturning = false
    private var retryFailed: CompletableDeferred<Unit>? = null
    private var introText = ""
    private var introVariant = 0

    // 答题点击时记录的计时
    private var quizTapMillis: Long = 0L

    /**
     * 点选一个选项：要么重试上次失败的操作，要么按当前步骤推进引导流程。
     */
    fun choose(option: Option) {
        // The retry option skips the busy and picked lock below, because it resumes a suspended
        // operation rather than advancing the flow.
        if (option.id == "retry_last") {
            val c = retryFailed ?: return
            // The waiter is cleared before it is completed, so a repeated retry tap returns at the
            // null check and the deferred completes only once.
            retryFailed = null
            hidePanel()
            haptic(Haptic.TAP)
            c.complete(Unit)
            return
        }
        // Once an option is confirmed, later taps are ignored until pickedOptionId is cleared.
        if (busy || pickedOptionId != null) return // 点完即锁，防重放
        // 答题/选项停止计时
        if (quizClock != null) quizTapMillis = stopQuizClock()
        // 记下点选时的步骤，后续判断都按它来
        val current = step
        run {
            confirmPick(option.id)
            when {
                current == Step.ENTRY && (option.id == "new" || option.id == "returning") -> {
                    userSays(Message.Body.Text(option.title))
                    askPhone(option.id == "returning")
                }

                // PASSWORD and FORGOT_CHOICE are included so a user who cannot log in with a
                // password can switch to a code.
                option.id == "code_login" && current in setOf(Step.REGISTERED_CHOICE, Step.FORGOT_CHOICE, Step.PASSWORD) -> {
                    sendLoginCode(userSays(Message.Body.Text(option.title)))
                }

                option.id == "password_login" && current in setOf(Step.REGISTERED_CHOICE, Step.CODE) -> {
                    userSays(Message.Body.Text(option.title))
                    askPassword()
                }

                // This branch is not tied to a step, so changing the phone number works from any
                // step and keeps isReturning.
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

                // Any option id is passed on here. Checking it is left to answerGender.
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

                current == Step.INTRO && option.id == "intro_publish" -> {
                    publish(introText)
                }

                current == Step.INTRO && option.id == "intro_edit" -> {
                    userSays(Message.Body.Text(option.title))
                    say("好，改成你想说的样子，让大家认识你～")
                    // The draft starts from the generated intro, so the user edits that text
                    // instead of starting from blank.
                    draft = introText
                    step = Step.EDIT_INTRO
                    show(Panel.Input(InputKind.INTRO))
                }

                current == Step.INTRO && option.id == "intro_again" -> {
                    userSays(Message.Body.Text("换一段"))
                    // Each tap moves to the next variant. The counter is never reset or capped
                    // here.
                    introVariant += 1
                    writeIntro("换了个写法：")
                }
            }
        }
    }

    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    private enum class Step {
        ENTRY,            // 欢迎 + 新用户/老用户
        PHONE,            // 输入手机号
        REGISTERED_CHOICE,// 已注册：验证码 / 密码 / 更换手机号
        CODE,             // 输入验证码
        PASSWORD,         // 输入密码
        FORGOT_CHOICE,    // 忘记密码：验证码登录 / 重设密码
        NEW_PASSWORD,     // 重设密码：新密码
        NAME,             // 起名
        AGE,              // 年龄
        AGE_MORE,         // 其他年龄
        MINOR_CONFIRM,    // 未成年二次确认
        MINOR,            // 未成年
        SET_PASSWORD,     // 新号：设密码
        COLOR,            // 选代表色
        GENDER,           // 性别
        QUIZ_READY,       // 即将开始测试题（等待用户点按钮继续）
        TAGS,             // 测试题
        MBTI,             // MBTI
        SOURCE,           // 从哪知道 App
        SOURCE_DETAIL,    // 具体来源（可跳过）
        INVITE,           // 有没有邀请码（可跳过）
        INTRO,            // 自我介绍生成
        EDIT_INTRO,       // 编辑自我介绍
        PUBLISHING,       // 正在发布
        WELCOME_BACK,     // 欢迎回来（老用户）
        DONE
    }
}
