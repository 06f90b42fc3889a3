package sg.weltevio.next.ui.screens.onboarding

import sg.weltevio.next.data.local.ChatOnboardingStore

class OnboardingChatModel(
    private val repository: OnboardingRepository,
    private val haptic: (Haptic) -> Unit,
) {
    private var pendingLogin: OnboardingLogin? = null
    private var state: OnboardingState? = null
    private var token: String? = null
    private var onFinish: (Finish) -> Unit = {}
    private var step: Step = Step.ENTRY
    private var phone: String = ""
    private var resetCode: String = ""

    enum class Delivery {
        NONE,
        SENDING,
        DELIVERED,
        READ,
        FAILED,
    }

    enum class Haptic {
        TAP,
        SOFT,
        SUCCESS,
        ERROR,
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

    private suspend fun resetPassword(password: String, messageId: Int) {
        try {
            network(messageId) { repository.resetPassword(phone, resetCode, password) }
            // The new password is used to log in right away, so a successful reset also signs the
            // user in.
            val login = network(null) { repository.login(phone, password) }
            // The message is marked read only after both the reset and the login succeed.
            setDelivery(messageId, Delivery.READ)
            say(arrayOf("改好啦 ✓"))
            loggedIn(login)
        } catch (api: OnboardingError.Api) {
            // API errors still mark the message read; any other exception leaves its delivery
            // state unchanged.
            setDelivery(messageId, Delivery.READ)
            // A wrong or expired code sends the user back to request a new one.
            if (api.code == 6 || api.code == 7 || api.text.contains("验证码")) {
                say(arrayOf("验证码好像不对或者过期了，我们再来一次？"))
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
                // Any other API error keeps the user on the new-password step to try again.
                say(arrayOf(friendly(api.text)))
                step = Step.NEW_PASSWORD
                show(Panel.Input(InputKind.NEW_PASSWORD))
            }
        }
    }

    private suspend fun loggedIn(pendingLogin: OnboardingLogin) {
        val onboarding = pendingLogin.onboarding
        // A login with no onboarding, or one not required, is a returning user, so the stored
        // pending progress is dropped.
        if (onboarding == null || !onboarding.required) {
            ChatOnboardingStore.clearPending()
            step = Step.WELCOME_BACK
            this.pendingLogin = pendingLogin
            // A blank theme colour is skipped, and a null classic flag counts as false.
            pendingLogin.user.themeColorId?.takeIf { it.isNotBlank() }?.let {
                applyAccent(it, pendingLogin.user.themeClassic == true)
            }
            haptic(Haptic.SUCCESS)
            say(arrayOf("欢迎回来，${pendingLogin.user.name}！", "大家都还在，进去看看吧～"))
            show(Panel.Enter)
            // The app enters on its own after 1.4 seconds, even if Enter is never tapped.
            pause(1400L)
            enterTapped()
            return
        }
        token = pendingLogin.token
        // The token and phone are saved so an unfinished onboarding can resume from the stage the
        // server reports.
        ChatOnboardingStore.setPendingToken(pendingLogin.token)
        ChatOnboardingStore.setPendingPhone(phone)
        val onboardingState = network(null) { repository.state(pendingLogin.token) }
        apply(onboardingState)
        say(arrayOf("欢迎回来！我们接着上次的聊～"))
        route(onboardingState.stage)
    }

    private fun finish(finish: Finish) {
        step = Step.DONE
        onFinish(finish)
    }

    private suspend fun askName(afterVerify: Boolean) {
        step = Step.NAME
        setProgress(1, "名字")
        say(arrayOf(if (afterVerify) "先认识一下吧——我该怎么称呼你？" else "我该怎么称呼你？"))
        setDraft(name)
        show(Panel.Input(InputKind.NAME))
    }
}
