package sg.weltevio.next.ui.screens.onboarding

import sg.weltevio.next.data.local.ChatOnboardingStore

// This file shows part of the OnboardingChatModel class: the code-verification step of onboarding,
// along with the enums it uses. The other parts of the class declare the members listed below,
// which this part uses:
//
// fun setDraft(s: String)
// private suspend fun route(stage: String)
// private suspend fun codeRejected(error: OnboardingError.Api, messageId: Int)
// private suspend fun loggedIn(pendingLogin: OnboardingLogin)
// private suspend fun askName(afterVerify: Boolean)
// private suspend fun <T> network(messageId: Int?, work: suspend () -> T): T
// private fun apply(state1: OnboardingState)
// private suspend fun say(vararg ss: String, z: Boolean = false)
// private suspend fun say(list: List<String>, z: Boolean = false)
// private fun setDelivery(id: Int, delivery: Delivery)
// private fun show(next: Panel)
// interface Panel
class OnboardingChatModel(
    private val repository: OnboardingRepository,
) {
    private var step = Step.ENTRY
    private var phone: String = ""
    private var token: String? = null
    private var codePurpose = CodePurpose.SIGNUP
    private var resetCode: String? = null

    // ======================= phone → code ==============================

    private suspend fun verify(entered: String, messageId: Int) = when (codePurpose) {
        CodePurpose.SIGNUP -> try {
            val verified = network(messageId) { repository.verifySignupCode(phone, entered) }
            setDelivery(messageId, Delivery.READ)
            token = verified.token
            // The token and phone are stored before the state fetch below, so they stay stored
            // even if that fetch fails.
            ChatOnboardingStore.setPendingToken(verified.token)
            ChatOnboardingStore.setPendingPhone(phone)
            val state = network(null) {
                // A failed profile fetch is tolerated and passed on as null, while failures in the
                // progress and snapshot fetches propagate.
                val profile = runCatching { repository.fetchProfile(verified.token) }.getOrNull()
                val progress = repository.fetchRegistrationProgress(verified.token)
                val snapshot = repository.fetchRegistrationSnapshot(verified.token)
                repository.hydrateProfile(verified.token)
                repository.resolveOnboardingState(progress = progress, snapshot = snapshot, profile = profile)
            }
            apply(state)
            // Only the "name" stage starts the name question; any other stage resumes onboarding
            // where it was left.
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
        // No network call here: the code is only kept in resetCode for the new-password step.
        CodePurpose.RESET -> {
            resetCode = entered
            setDelivery(messageId, Delivery.READ)
            say("收到～再设一个新密码吧，8–20 位。")
            step = Step.NEW_PASSWORD
            // The draft is cleared so the typed code does not carry over into the password input.
            setDraft("")
            show(Panel.Input(InputKind.NEW_PASSWORD))
        }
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
