package sg.weltevio.next.ui.screens.onboarding

class OnboardingChatModel(private val repository: OnboardingRepository) {
    /** What the code currently being entered was sent for. */
    private enum class CodePurpose { SIGNUP, LOGIN, RESET }

    private enum class Step {
        ENTRY, PHONE, REGISTERED_CHOICE, CODE, PASSWORD, FORGOT_CHOICE, NEW_PASSWORD,
        NAME, AGE, AGE_MORE, MINOR_CONFIRM, MINOR, SET_PASSWORD, COLOR, GENDER,
        QUIZ_READY, TAGS, MBTI, SOURCE, SOURCE_DETAIL, INVITE, INTRO, EDIT_INTRO,
        PUBLISHING, WELCOME_BACK, DONE,
    }

    /** Delivery state of an outgoing user message. */
    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    private var phoneRegistered = false

    private var wrongCodeCount = 0

    private var step = Step.ENTRY

    private var phone: String = ""

    private var codePurpose = CodePurpose.SIGNUP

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
        // Set only after a successful send, so a failed send keeps the earlier purpose.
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
        val options = mutableListOf(Option("change_phone", "换个号码"))
        // Offer password login only for a registered number that hit the daily code limit outside
        // a password reset. Index 0 puts it before "change phone".
        if (phoneRegistered && codePurpose != CodePurpose.RESET && error.code == 3) {
            options.add(0, Option("password_login", "用密码登录", Option.Style.PRIMARY))
        }
        // Registered numbers go back to the registered-number choices; unregistered ones stay on
        // code entry.
        step = if (phoneRegistered) Step.REGISTERED_CHOICE else Step.CODE
        show(Panel.Options(options))
    }

    /**
     * Every successful send restarts entry: clears the typed code and wrong-code count and
     * restamps the send time.
     */
    private fun startCodeEntry() {
        step = Step.CODE
        code = ""
        wrongCodeCount = 0
        codeSentAt = System.currentTimeMillis()
        showCodePanel()
    }

    /**
     * Redisplays the panel without resetting counters.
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

    private suspend fun resend() {
        hidePanel()
        val resendId = userSays(Message.Body.Text("重新发送"))
        try {
            when (codePurpose) {
                CodePurpose.SIGNUP -> {
                    // For signup, a send failure can come back in the result instead of being
                    // thrown; both paths are handled the same way.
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
            // Marked READ on every path so the message never stays SENDING.
            setDelivery(resendId, Delivery.READ)
            sayCodeSendError(e)
            return
        }
        setDelivery(resendId, Delivery.READ)
        say("又发了一条，注意查收～")
        startCodeEntry()
    }
}
