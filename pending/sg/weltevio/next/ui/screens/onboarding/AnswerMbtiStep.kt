/*
 * Handles an MBTI answer, then asks the source question or ends the quiz.
 */
package sg.weltevio.next.ui.screens.onboarding

@Suppress("NestedBlockDepth")
internal suspend fun OnboardingChatModel.answerMbtiStep(option: OnboardingChatModel.Option) {
    // An "unknown" answer leaves mbtiLabel as it was.
    if (option.id != "unknown") {
        mbtiLabel = option.id
    }
    if (sourcePending) {
        askSource()
        return
    }
    endQuiz()
    afterQuiz()
}
