package sg.weltevio.next.ui.screens.onboarding

import java.util.concurrent.CancellationException

// This file shows part 14 of 20 of the OnboardingChatModel class. This part covers ending the quiz,
// asking for and answering an invite code, and the enums those flows use.
// Used here, declared in other parts:
//   fun setDraft(s: String)
//   private fun stopQuizClock(): Long
//   private suspend fun skipInvite(messageId: Int?)
//   private suspend fun finishQuiz()
//   private suspend fun <T> network(messageId: Int?, work: suspend () -> T): T
//   private suspend fun <T> awaitingReply(work: suspend () -> T): T
//   private fun apply(state1: OnboardingState)
//   private suspend fun say(ss: Array<String>, z: Boolean = false)
//   private fun setDelivery(id: Int, delivery: Delivery)
//   private fun show(next: Panel)
//   private fun setProgress(i: Int, s: String, s1: String? = null, z: Boolean = false)
//   public companion object Companion
//   public class Option
//   public interface Panel
class OnboardingChatModel(private val repository: OnboardingRepository, internal val haptic: (Haptic) -> Unit) {

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    // --- Quiz result ---------------------------

    private var quizResult: OnboardingQuiz? = null
    private var quizMillis = 0L
    private var quizCount = 0

    private var state: OnboardingState? = null
    private var token: String? = null
    private var step = Step.ENTRY

    private suspend fun endQuiz() {
        stopQuizClock()
        setProgress(6, "自我介绍", z = true)
        val token = token
        // With no counted questions or no token, the server call is skipped, the counters are
        // cleared, and any earlier quizResult is left as it was.
        if (quizCount <= 0 || token == null) {
            quizMillis = 0
            quizCount = 0
            return
        }
        val millis = quizMillis.toInt()
        val result = runCatching {
            awaitingReply { repository.quiz(token, millis, quizCount) }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (result != null) {
            apply(result)
            quizResult = result.quiz
        } else {
            // Without a server reply, keep the locally measured time and question count.
            quizResult = OnboardingQuiz(millis, quizCount, null, "")
        }
        // Both paths clear the counters so the next quiz starts from zero.
        quizMillis = 0
        quizCount = 0
    }

    // --- 答完全部题后：要邀请码 vs 直接完事 -------------------------------

    private suspend fun afterQuiz() {
        // A null or empty invite asks for one; an invite already on file goes straight to
        // finishQuiz.
        if ((state?.answers?.invite ?: "").isEmpty()) askInvite() else finishQuiz()
    }

    private suspend fun askInvite() {
        step = Step.INVITE
        setProgress(6, "自我介绍", z = true)
        // A missing, zero or negative inviteDays shows 7 days.
        val days = state?.inviteDays?.takeIf { it > 0 } ?: 7
        val source = state?.answers?.source
        // A short lead-in + the Pro reward, then the input panel mounts under it.
        val lead = if (source == "friend") "朋友有给你邀请码吗？" else "对了，有邀请码吗？"
        say(
            arrayOf(
                lead,
                "填上的话你能得到 $days 天 Pro 会员，" +
                    "邀请你的人也有奖励～没有的话跳过就好。",
            ),
        )
        setDraft("")
        showInviteInput()
    }

    private fun showInviteInput() {
        // Step is set here too because the error paths in answerInvite re-show the panel without
        // going through askInvite.
        step = Step.INVITE
        // The input panel is the ask; a single quiet "跳过" option sits with it.
        show(
            Panel.Input(
                InputKind.INVITE,
                listOf(Option("invite_skip", "没有，跳过", Option.Style.QUIET)),
                "输入邀请码",
            ),
        )
    }

    private suspend fun answerInvite(code: String, messageId: Int) {
        // Without a token the reply is dropped, with no message and no delivery change.
        val token = token ?: return
        val result = try {
            network(messageId) { repository.invite(token, code) }.also {
                apply(it.first)
                setDelivery(messageId, Delivery.READ)
            }
        } catch (error: OnboardingError.Api) {
            // Marked READ on every API error so the bubble does not stay in its sending state.
            setDelivery(messageId, Delivery.READ)
            when {
                // Code 3 gives up on the invite and skips it; code 2 finishes the quiz without a
                // message.
                error.code == 3 -> {
                    say(arrayOf("试了好几次都不对，先跳过吧，不影响后面～"))
                    skipInvite(null)
                    return
                }

                error.code == 2 -> { finishQuiz(); return }
                // 写错了邀请码：输入回填，让用户就地改。
                error.code == 6 && error.text.contains("邀请码无效") -> {
                    haptic(Haptic.ERROR)
                    say(arrayOf("这个邀请码好像不对，再核对一下？"))
                    // The rejected code is put back in the draft so the user can edit it rather
                    // than retype it.
                    setDraft(code)
                    showInviteInput()
                    return
                }
                else -> {
                    haptic(Haptic.ERROR)
                    say(arrayOf(friendly(error.text)))
                    setDraft(code)
                    showInviteInput()
                    return
                }
            }
        }
        // Success: acknowledge the reward when one was granted, then move on.
        result.second?.let { days ->
            haptic(Haptic.SUCCESS)
            say(arrayOf("邀请码用上啦 🎉 $days 天 Pro 会员已经到账～"))
        }
        finishQuiz()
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
