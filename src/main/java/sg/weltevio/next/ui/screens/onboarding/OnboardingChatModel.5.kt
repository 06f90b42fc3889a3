package sg.weltevio.next.ui.screens.onboarding

import sg.weltevio.next.data.local.ChatOnboardingStore

class OnboardingChatModel internal constructor(
    private val repository: OnboardingRepository,
) {

    private var isReturning = false
    private var phoneRegistered = false

    private var step = Step.ENTRY

    private var phone = ""
    private var codePurpose = CodePurpose.SIGNUP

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
        // An invalid number is rejected locally, with no network call, and the phone input is
        // shown again.
        if (!isValidPhone(phone)) {
            setDelivery(messageId, Delivery.READ)
            say("这个号码好像不太对，53Hz 目前只支持中国大陆手机号哦。")
            show(Panel.Input(InputKind.PHONE))
            return
        }
        val check = try {
            network(messageId) { repository.checkPhone(phone) }
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            show(Panel.Input(InputKind.PHONE))
            return
        }
        // Recorded before branching, so both the registered and unregistered paths see the result
        // and the pending phone.
        phoneRegistered = check.isRegistered
        ChatOnboardingStore.setPendingPhone(phone)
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
            // Registered numbers stop here and never reach the signup code path below.
            return
        }
        // An unregistered number gets its signup code sent by the check itself.
        check.sendError?.let {
            // A failed signup send ends the turn before code entry starts.
            sayCodeSendError(it)
            return
        }
        if (isReturning) {
            say("这个号码还没注册过 53Hz 呢。", "没关系，验证码已经发过去了，验证完我帮你注册一个～")
            // A returning user with an unregistered number is moved into signup, so later steps
            // treat them as new.
            isReturning = false
            codePurpose = CodePurpose.SIGNUP
            startCodeEntry()
        } else {
            say("验证码发过去啦，是 6 位数字。")
            codePurpose = CodePurpose.SIGNUP
            startCodeEntry()
        }
    }

    private suspend fun sendLoginCode(messageId: Int?) {
        try {
            network(messageId) { repository.sendLoginCode(phone) }
        } catch (error: OnboardingError.Api) {
            // The message id may be null, and then no message's delivery state is changed.
            if (messageId != null) setDelivery(messageId, Delivery.READ)
            sayCodeSendError(error)
            return
        }
        messageId?.let { setDelivery(it, Delivery.READ) }
        say("验证码发过去啦，是 6 位数字。")
        // Set before code entry so the entered code is treated as a login code.
        codePurpose = CodePurpose.LOGIN
        startCodeEntry()
    }

    private enum class CodePurpose {
        SIGNUP,
        LOGIN,
        RESET,
    }

    enum class Delivery {
        NONE,
        SENDING,
        DELIVERED,
        READ,
        FAILED,
    }

    enum class InputKind {
        PHONE,
        PASSWORD,
        NEW_PASSWORD,
        NAME,
        INTRO,
        DETAIL,
        INVITE,
    }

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
}
