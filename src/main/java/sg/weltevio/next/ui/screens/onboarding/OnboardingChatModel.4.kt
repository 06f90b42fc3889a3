package sg.weltevio.next.ui.screens.onboarding

import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import sg.weltevio.next.data.local.ChatOnboardingStore

class OnboardingChatModel(
    /** UI 触感 hook。 */
    val haptic: (Haptic) -> Unit = {},
) {
    /** 触感强度。 */
    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }
    /** 用户消息的送达态。 */
    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }
    /** 输入框形态（决定可发送条件与回显方式）。 */
    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    /** 对话流程所处的步骤。 */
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

    private var pendingLogin: OnboardingLogin? = null

    // Completed when the user taps retry on a failed message.
    private var retryFailed: CompletableDeferred<Unit>? = null

    private var step = Step.ENTRY

    // The number the person has typed — kept as digits only, formatted on display.
    private var phone: String = ""

    fun chooseColor(picked: OnboardingColor) {
        // Ignores taps outside the colour step, while busy, or while a pick is already being
        // shown.
        if (step != Step.COLOR || busy || pickedOptionId != null) return
        pickedOptionId = picked.id
        haptic(Haptic.TAP)
        run {
            pause(180)
            hidePanel()
            applyAccent(picked.id)
            setColor(picked)
            val messageId = userSays(Message.Body.ColorPick(picked))
            // Cleared only after the pick is echoed, so repeated taps during the pause are
            // dropped.
            pickedOptionId = null
            submitAnswer(messageId, "color", picked.id) {
                step = Step.GENDER
            }
        }
    }

    fun chooseMbti(type: String) {
        choose(Option(type, if (type == "unknown") "不知道 / 没测过" else type))
    }

    fun submitDraft() {
        val current = panel as? Panel.Input ?: return
        if (busy) return
        val text = draft.trim()
        if (!canSend(current.kind, text)) return
        // A phone number may only be sent once the agreement is accepted.
        if (current.kind == InputKind.PHONE && !agreed) {
            showAgreementSheet = true
            haptic(Haptic.ERROR)
            return
        }
        draft = ""
        // Captured before the run block so the NEW_PASSWORD branch uses the step as it was at
        // submit time to choose between setting and resetting.
        val step = this.step
        run {
            hidePanel()
            when (current.kind) {
                InputKind.PHONE -> {
                    // Stored as digits only, so "+65 8123 4567" becomes "6581234567".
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
                    // Locale.ROOT keeps the uppercasing the same on every device locale.
                    val code = text.uppercase(Locale.ROOT)
                    val messageId = userSays(Message.Body.Text(code))
                    answerInvite(code, messageId)
                }
            }
        }
    }

    fun agreeAndContinue() {
        agreed = true
        ChatOnboardingStore.agreed = true
        showAgreementSheet = false
        // The draft was left in place when the agreement sheet was shown, so this sends it now.
        submitDraft()
    }

    fun toggleAgreed() {
        agreed = !agreed
        ChatOnboardingStore.agreed = agreed
    }

    fun codeChanged(value: String) {
        // Non-digits are dropped and the rest truncated to six, so pasting "123-456-7" gives
        // "123456".
        val digits = value.filter(Char::isDigit).take(6)
        code = digits
        // The code is sent automatically once all six digits are in.
        if (digits.length == 6 && panel is Panel.Code && !busy) {
            run {
                hidePanel()
                val messageId = userSays(Message.Body.Text(formatCode(digits)))
                verify(digits, messageId)
            }
        }
    }

    fun retry(message: Message) {
        if (message.delivery != Delivery.FAILED) return
        val retryFailed = retryFailed ?: return
        // Cleared before completing so a second tap, even on another failed message, finds nothing
        // pending and returns; each wait is released at most once.
        this.retryFailed = null
        setDelivery(message.id, Delivery.SENDING)
        haptic(Haptic.TAP)
        retryFailed.complete(Unit)
    }

    fun enterTapped() {
        if (step != Step.WELCOME_BACK) return
        val login = pendingLogin ?: return
        // Cleared first so a second tap cannot finish twice.
        pendingLogin = null
        finish(Finish.LoggedIn(login.token, login.user))
    }

    fun exitTapped() {
        restart()
    }
}
