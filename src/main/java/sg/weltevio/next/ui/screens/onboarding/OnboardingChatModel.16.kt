package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import sg.weltevio.next.data.local.ChatOnboardingStore

class OnboardingChatModel internal constructor(
    private val repository: OnboardingRepository,
    private val haptic: (Haptic) -> Unit,
) {
    /** Where a message stands after it was sent. */
    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    /** Kind of haptic feedback the model asks the UI to play. */
    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    /** Which kind of text input the input panel asks for. */
    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    // -- internals -----------------------------------------------------------

    private var token: String? = null

    /** How many characters of each intro message have been typed out so far, keyed by message id. */
    private val introShown: SnapshotStateMap<Int, Int> = mutableStateMapOf()

    /** The flow step the conversation is at. */
    private var step: Step = Step.ENTRY

    private enum class Step {
        ENTRY, PHONE, REGISTERED_CHOICE, CODE, PASSWORD, FORGOT_CHOICE,
        NEW_PASSWORD, NAME, AGE, AGE_MORE, MINOR_CONFIRM, MINOR, SET_PASSWORD,
        COLOR, GENDER, QUIZ_READY, TAGS, MBTI, SOURCE, SOURCE_DETAIL, INVITE,
        INTRO, EDIT_INTRO, PUBLISHING, WELCOME_BACK, DONE,
    }

    /** Types the intro out two characters at a time, then offers to publish, edit or regenerate it. */
    private suspend fun showIntro(text: String) {
        step = Step.INTRO
        val id = append(Message.Role.BOT, Message.Body.Intro(text))
        haptic(Haptic.SOFT)
        var shown = 0
        while (shown < text.length) {
            // Steps by two but caps at the text length, so a 5-character intro shows 2, 4, then 5.
            shown = minOf(text.length, shown + 2)
            introShown[id] = shown
            if (shown % 16 == 0) {
                scrollTick++
            }
            pause(28L)
        }
        // The in-loop tick only fires on multiples of 16, so this final tick brings the tail into
        // view, e.g. the last 8 characters of a 40-character intro.
        scrollTick++
        pause(200L)
        show(
            Panel.Options(
                listOf(
                    Option("intro_publish", "\u770b\u8d77\u6765\u5f88\u4e0d\u9519\uff01\u53d1\u5e03\uff01", Option.Style.PRIMARY),
                    Option("intro_edit", "\u6211\u8981\u6539\u4e00\u4e0b"),
                    Option("intro_again", "\u6362\u4e00\u6bb5 \u21bb", Option.Style.QUIET),
                )
            )
        )
    }

    /** Publishes the intro as a post; on an API error the text goes back into the editor. */
    private suspend fun publish(text: String) {
        val body = text.trim()
        // Without a token, or with a blank body, nothing is sent and the step stays unchanged.
        val token = token ?: return
        if (body.isEmpty()) return
        step = Step.PUBLISHING
        val messageId = userSays(Message.Body.Post(body))
        try {
            val diaryOid = network(messageId) { repository.publishDiary(token, body) }
            setDelivery(messageId, Delivery.READ)
            publishedMessageId = messageId
            haptic(Haptic.SUCCESS)
            progress = null
            say("\u53d1\u51fa\u53bb\u5566\uff01")
            pause(500L)
            ChatOnboardingStore.clearPending()
            finish(Finish.Published(token, diaryOid, body))
            // Returning here skips the restore below, which runs only after an Api error; other
            // exceptions propagate.
            return
        } catch (e: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(e.text))
        }
        // The editor reopens with the trimmed text that failed to publish.
        draft = body
        step = Step.EDIT_INTRO
        show(Panel.Input(InputKind.INTRO))
    }

    /** Submits an answer and runs [then] afterwards; an API error is told in the chat instead. */
    private suspend fun submitAnswer(
        messageId: Int,
        field: String,
        value: String,
        round: String? = null,
        then: suspend () -> Unit,
    ) {
        try {
            submit(messageId, field, value, round)
        } catch (e: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(friendly(e.text))
            // Returning here means then() runs only after a successful submit.
            return
        }
        then()
    }

    private suspend fun submit(messageId: Int, field: String, value: String, round: String? = null): Boolean {
        // A missing token is raised as an Api error, so submitAnswer reports it in the chat like a
        // server-side error.
        val token = token
            ?: throw OnboardingError.Api(6, "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1\u624b\u673a\u53f7")
        val (state, accepted) = network(messageId) { repository.answer(token, field, value, round) }
        apply(state)
        setDelivery(messageId, Delivery.READ)
        // The accepted flag goes back to the caller; submitAnswer ignores it.
        return accepted
    }
}
