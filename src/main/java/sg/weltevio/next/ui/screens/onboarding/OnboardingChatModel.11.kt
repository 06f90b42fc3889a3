package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.snapshots.SnapshotStateList

class OnboardingChatModel {

    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    private enum class Step {
        ENTRY, PHONE, REGISTERED_CHOICE, CODE, PASSWORD, FORGOT_CHOICE, NEW_PASSWORD,
        NAME, AGE, AGE_MORE, MINOR_CONFIRM, MINOR, SET_PASSWORD, COLOR, GENDER, QUIZ_READY,
        TAGS, MBTI, SOURCE, SOURCE_DETAIL, INVITE, INTRO, EDIT_INTRO,
        PUBLISHING, WELCOME_BACK, DONE,
    }

    private val setPasswordPlaceholder: String

    private val messages: SnapshotStateList<Message>

    private var state: OnboardingState? = null

    private var step = Step.ENTRY

    internal val haptic: (Haptic) -> Unit

    private suspend fun answerAge(option: Option) {
        val age = option.title
        val messageId = userSays(Message.Body.Text(age))
        // These two answers are never submitted here; they only open a follow-up question.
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
        // The age label is stored only after submit succeeds. On failure the bubble is marked READ
        // and the fuller age list is offered.
        try {
            submit(messageId, "age_band", option.id)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            show(Panel.Options(moreAgeOptions()))
            return
        }
        setAgeLabel(age.replace(" ", ""))
        val remark = if (option.id == "75" || option.id == "earlier") "好嘞，记住啦！这里也有不少和你同龄的朋友。" else "好嘞，记住啦！你会在这里遇到很多同龄人。"
        say(remark)
        // A "password" stage sends the flow to set a password before colour; any other stage, or
        // no state, goes straight to colour.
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
        // Clears the draft so the password field opens empty.
        setDraft("")
        show(Panel.Input(InputKind.NEW_PASSWORD, placeholder = setPasswordPlaceholder))
    }

    private suspend fun answerPassword(password: String, messageId: Int) {
        try {
            submit(messageId, "password", password)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(error.text))
            // Error code 2 skips ahead to the colour question instead of asking for the password
            // again.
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

    private suspend fun minorGoodbye(confirmed: Boolean) {
        // A confirmed answer submits nothing here.
        if (!confirmed) {
            // Report the latest user message as the under-18 age answer.
            val id = messages.findLast { it.role == Message.Role.USER }?.id ?: return
            try {
                submit(id, "age_band", "under18")
            } catch (error: OnboardingError.Api) {
                setDelivery(id, Delivery.READ)
                say(friendly(error.text))
                return
            }
        }
        step = Step.MINOR
        setProgress(null)
        say("你好呀！谢谢你喜欢 53Hz。", "不过这里有陌生人社交。虽然我们做了很多防护，还是担心会有漏网的不良信息碰到你。", "我们非常期待你！等过几年你成年了再来，我们会一直在这里等你。")
        show(Panel.Exit)
    }

    /**
     * Empty until a state is loaded.
     */
    private val rounds: List<OnboardingRound>
        get() = state?.rounds ?: emptyList()

    private val sources: List<OnboardingSource>
        get() = state?.sources ?: emptyList()
}
