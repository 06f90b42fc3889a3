package sg.weltevio.next.ui.screens.onboarding

/**
 * 引导对话状态机。
 */
class OnboardingChatModel(
    private val repository: OnboardingRepository,
    private val haptic: (Haptic) -> Unit
) {

    private var step = Step.ENTRY
    private var phone = ""

    // 验证码的用途：注册、登录或重置密码。
    private var codePurpose = CodePurpose.SIGNUP

    // 是否老用户返回。
    private var isReturning = false

    // 输错次数：让提示有递进（「再试一次」→「用验证码登录」）
    private var wrongCodeCount = 0
    private var wrongPasswordCount = 0

    // 密码输入面板的快捷选项
    private val passwordQuick: List<Option> = emptyList()

    // ---- enums ----

    private enum class CodePurpose { SIGNUP, LOGIN, RESET }

    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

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
        DONE
    }

    // ---- code ----

    // 验证码被拒：抖动并清空输入，按错误类型给出提示和后续选项
    private suspend fun codeRejected(error: OnboardingError.Api, messageId: Int) {
        setDelivery(messageId, Delivery.READ)
        haptic(Haptic.ERROR)
        // Incrementing gives a new value on every rejection, even on repeated ones.
        codeShake++
        code = ""
        when {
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
            // This must stay above the plain code 9 branch, or too many attempts would get the
            // generic send-error reply instead of a resend option.
            error.code == 9 && "尝试次数" in error.text -> {
                say("试错太多次了，重新发一条新的吧。")
                step = Step.CODE
                show(Panel.Options(listOf(Option("resend", "重新发送", Option.Style.PRIMARY))))
            }
            error.code == 9 -> sayCodeSendError(error)
            // Code 6 without "已使用" falls through to the wrong-code hint below.
            error.code == 6 && "已使用" in error.text -> {
                say("这条验证码用过了，我再给你发一条？")
                step = Step.CODE
                show(Panel.Options(listOf(Option("resend", "重新发送", Option.Style.PRIMARY))))
            }
            else -> {
                // The pre-increment makes the first miss ask to check the SMS and every later miss
                // suggest resending. Nothing here resets the count.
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
        step = Step.PASSWORD
        // Resetting here restarts the hint escalation each time password entry begins.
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
            if ("还没有设置密码" in api.text || "还没完成注册" in api.text) {
                say("这个账号还没设置过密码，我们用验证码登录吧。")
                // Only the no-password case goes to code login. An unfinished signup drops through
                // and restarts as a new user.
                if ("还没完成注册" !in api.text) {
                    sendLoginCode(null)
                    return
                }
                // 注册未完成：按新用户重新走验证码注册
                isReturning = false
                val check: OnboardingPhoneCheck = network(null) { repository.checkPhone(phone) }
                val sendError = check.sendError
                // With a send error no code went out, so stop before saying one was sent.
                if (sendError != null) {
                    sayCodeSendError(sendError)
                    return
                }
                say("验证码发过去啦，是 6 位数字。")
                // Set before entering the code so the code is checked as a signup.
                codePurpose = CodePurpose.SIGNUP
                startCodeEntry()
                return
            }
            // Code 9 from password login is answered as a code-send error, not as a wrong
            // password.
            if (api.code == 9) {
                sayCodeSendError(api)
                return
            }
            haptic(Haptic.ERROR)
            say(
                if (++wrongPasswordCount == 1) "密码好像不对，再试一次？"
                else "想不起来也没关系，用验证码登录更快～"
            )
            step = Step.PASSWORD
            show(Panel.Input(InputKind.PASSWORD, passwordQuick))
        }
    }
}
