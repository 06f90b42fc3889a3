/*
 * After waiting limit milliseconds, sets quizExpired and buzzes softly unless quizClock is null.
 */
package sg.weltevio.next.ui.screens.onboarding

import kotlinx.coroutines.delay

suspend fun OnboardingChatModel.startQuizClock(limit: Long) {
    delay(limit)
    if (quizClock == null) return
    quizExpired = true
    haptic.invoke(OnboardingChatModel.Haptic.SOFT)
}
