package sg.weltevio.next.ui.screens.onboarding

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OnboardingChatModel(
    private val scope: CoroutineScope,
    private val repository: OnboardingRepository,
) {
    private var token: String? = null
    private var state: OnboardingState? = null

    private var quizMillis = 0L
    private var quizTapMillis = 0L
    private var quizCount = 0
    private var quizTimer: Job? = null

    private var step = Step.ENTRY
    private var sourceDetailKey: String? = null

    private suspend fun answerSource(option: Option) {
        val source = sources.firstOrNull { it.key == option.id }
        // A skip is not counted, so it leaves the quiz tap total and count unchanged.
        if (option.id != "skip") countQuizAnswer()
        val messageId = userSays(Message.Body.Text(option.title), fast = true)
        try {
            submit(messageId, "source", option.id)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            // Fall back to "skip"; only a cancellation is passed on.
            runCatching { submit(messageId, "source", "skip") }
                .exceptionOrNull()
                ?.let { if (it is CancellationException) throw it }
        }
        endQuiz()
        // The detail question appears only when the stored answers hold this same source key and
        // the source allows detail, so a source missing from the list or flagged otherwise goes
        // straight to afterQuiz.
        if (source != null && source.allowDetail && state?.answers?.source == source.key) {
            askSourceDetail(source)
        } else {
            afterQuiz()
        }
    }

    private suspend fun askSourceDetail(source: OnboardingSource) {
        step = Step.SOURCE_DETAIL
        sourceDetailKey = source.key
        say(arrayOf("是在哪儿看到的呀？随便说说～"))
        showSourceDetailInput(source)
    }

    private fun showSourceDetailInput(source: OnboardingSource?) {
        step = Step.SOURCE_DETAIL
        show(
            Panel.Input(
                InputKind.DETAIL,
                listOf(Option("detail_skip", "跳过", Option.Style.QUIET)),
                source?.detailPlaceholder?.takeIf { it.isNotBlank() } ?: "比如某个群、某个博主",
            ),
        )
    }

    private suspend fun answerSourceDetail(detail: String, messageId: Int) {
        // With no token, nothing is sent and the input stays as it is.
        val currentToken = token ?: return
        try {
            val next = network(messageId) {
                repository.sourceDetail(currentToken, sourceDetailKey, detail)
            }
            apply(next)
            setDelivery(messageId, Delivery.READ)
        } catch (error: OnboardingError.Api) {
            setDelivery(messageId, Delivery.READ)
            say(arrayOf(friendly(error.text)))
            // Keep the typed text so the input shown again can resend it.
            draft = detail
            showSourceDetailInput(sources.firstOrNull { it.key == sourceDetailKey })
            return
        }
        say(arrayOf("收到～"))
        askInvite()
    }

    private fun countQuizAnswer() {
        quizMillis += quizTapMillis
        quizCount += 1
        // Reset so the next answer adds only its own tap time; without it the same time would be
        // counted twice.
        quizTapMillis = 0L
    }

    private fun startQuizClock(limitMs: Long = 5_000L) {
        // Cancel the previous timer so it cannot mark a restarted quiz as expired.
        quizTimer?.cancel()
        quizExpired = false
        quizLimit = limitMs
        quizClock = SystemClock.elapsedRealtime()
        quizTimer = scope.launch {
            delay(limitMs)
            quizExpired = true
        }
    }

    private fun stopQuizClock(): Long {
        quizTimer?.cancel()
        quizTimer = null
        // Returns 0 when the clock was never started or was already stopped.
        val elapsed = quizClock?.let { SystemClock.elapsedRealtime() - it } ?: 0L
        quizClock = null
        quizExpired = false
        return elapsed
    }

    private enum class Step {
        ENTRY, PHONE, REGISTERED_CHOICE, CODE, PASSWORD, FORGOT_CHOICE, NEW_PASSWORD, NAME,
        AGE, AGE_MORE, MINOR_CONFIRM, MINOR, SET_PASSWORD, COLOR, GENDER, QUIZ_READY, TAGS, MBTI,
        SOURCE, SOURCE_DETAIL, INVITE, INTRO, EDIT_INTRO, PUBLISHING, WELCOME_BACK, DONE,
    }

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }
}
