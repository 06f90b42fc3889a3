package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException

class OnboardingChatModel(
    private val repository: OnboardingRepository,
    private val haptic: (Haptic) -> Unit,
) {
    private var introVariant: Int = 0
    private var quizResult: OnboardingQuiz? = null
    private var state: OnboardingState? = null
    private var token: String? = null
    private val messages: SnapshotStateList<Message> = mutableStateListOf()
    private var step: Step = Step.ENTRY
    private var introText: String = ""

    /** Kinds of haptic feedback. */
    enum class Haptic {
        TAP,
        SOFT,
        SUCCESS,
        ERROR,
    }

    /** How far a user message has gotten. */
    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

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

    private suspend fun skipInvite(messageId: Int?) {
        // With no token this returns before finishQuiz, so the wrap-up is not shown.
        val t = token ?: return
        try {
            network(messageId) { repository.invite(t, "skip") }.let { apply(it.first) }
            // Errors other than OnboardingError.Api propagate and skip finishQuiz.
            if (messageId != null) setDelivery(messageId, Delivery.READ)
        } catch (e: OnboardingError.Api) {
            // Skipping is best effort: the flow goes on to the wrap-up either way.
            if (messageId != null) setDelivery(messageId, Delivery.READ)
        }
        finishQuiz()
    }

    private suspend fun finishQuiz() {
        step = Step.INTRO
        setProgress(6, "自我介绍", animate = true)

        // Stage 1: the quiz result card, then a comment on the beat percentage.
        val quiz = quizResult ?: state?.quiz
        // A quiz with zero answers is treated as no quiz; totalMs is shown in seconds, so 12500
        // becomes 12.5.
        if (quiz != null && quiz.count > 0) {
            say(arrayOf("最后来个总结吧～"))
            append(Message.Role.BOT, Message.Body.QuizResult(quiz.totalMs / 1000.0, quiz.beatPercent, quiz.peerLabel))
            haptic(Haptic.SUCCESS)
            pause(1600)
            quizComment(quiz.beatPercent)?.let { say(arrayOf(it)) }
        } else {
            haptic(Haptic.SUCCESS)
            say(arrayOf("全填完啦，辛苦啦！🎉"))
        }

        // Stage 2: the portrait card.
        say(arrayOf("这些已经足够拼凑出一个真实的你了。"))
        append(Message.Role.BOT, Message.Body.Portrait(actual = true))
        haptic(Haptic.SOFT)
        pause(900)

        // Stage 3: write a self-introduction straight away.
        writeIntro("我现在比较懂你了～这是我帮你写的一段自我介绍，你可以随意改：")
    }

    // -- AI 自我介绍: editable, with regeneration --

    /** Write (or rewrite) the user's self-introduction. */
    private suspend fun writeIntro(announce: String) {
        step = Step.INTRO
        say(arrayOf(announce))
        val index = append(Message.Role.BOT, Message.Body.IntroLoading)
        val started = System.currentTimeMillis()
        // Cancellation is rethrown so the coroutine still stops; any other failure turns into null
        // and leads to the retry panel below.
        val text = runCatching { repository.intro(token.orEmpty(), introVariant) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        // Keep the loading card up for at least 1.2s, then remove it.
        val elapsed = System.currentTimeMillis() - started
        // For example, a reply after 300 ms waits another 900 ms; a reply after 2 s is not
        // delayed.
        if (elapsed < 1_200) pause(1_200 - elapsed)
        // The value append returned is matched against message ids to remove just the loading
        // card.
        messages.removeAll { it.id == index }
        scrollTick++
        if (text.isNullOrEmpty()) {
            say(arrayOf("网络开小差了，没写出来。再试一次？"))
            // Nothing was written: offer another try or writing it by hand.
            introText = ""
            show(
                Panel.Options(
                    listOf(
                        Option("intro_again", "再写一次", style = Option.Style.PRIMARY),
                        Option("intro_edit", "我自己写"),
                    )
                )
            )
        } else {
            introText = text
            showIntro(text)
        }
    }
}
