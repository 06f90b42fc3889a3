package sg.weltevio.next.ui.screens.onboarding

import kotlin.math.abs

class OnboardingChatModel(
    private val haptic: (Haptic) -> Unit = {},
) {

    private var state: OnboardingState? = null

    private var step: Step = Step.ENTRY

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

    private suspend fun answerName(raw: String, cardMsgId: Int) {
        try {
            submit(cardMsgId, "name", raw)
        } catch (err: OnboardingError.Api) {
            setDelivery(cardMsgId, Delivery.READ)
            say(friendly(err.text))
            setDraft(raw)
            show(Panel.Input(kind = InputKind.NAME))
            return
        }
        // Prefers the name stored in state after submitting, falling back to the raw input when
        // that is null or empty.
        setName(state?.answers?.name?.takeIf { it.isNotEmpty() } ?: raw)
        // 按名字哈希挑一句固定的回应
        val replies = listOf(
            "${this@OnboardingChatModel.name}，好名字！",
            "${this@OnboardingChatModel.name}，好好听！",
            "记住啦，${this@OnboardingChatModel.name}！",
        )
        // Picking by hash is stable, so the same name always gets the same reply.
        say(replies[abs(this@OnboardingChatModel.name.hashCode()) % replies.size])
        askAge()
    }

    private suspend fun askColor() {
        step = Step.COLOR
        setProgress(4, "颜色")
        say("挑一个你喜欢的颜色吧～")
        show(Panel.Colors)
    }

    private suspend fun askGender(opening: Boolean = false) {
        step = Step.GENDER
        setProgress(5, "性别")
        // Only the opening variant shows the portrait card, with a soft haptic and a 600 ms pause
        // before the question.
        if (opening) {
            append(Message.Role.BOT, Message.Body.Portrait(picked = false))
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

    private suspend fun answerGender(option: Option) {
        val id = userSays(Message.Body.Text(option.title))
        submitAnswer(id, "gender", option.id) {
            askQuizReady(option)
        }
    }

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

    private fun moreAgeOptions(): List<Option> =
        (state?.ageBands?.takeIf { it.isNotEmpty() } ?: fallbackAgeBands).map {
            Option(id = it.key, title = it.label)
        }

}
