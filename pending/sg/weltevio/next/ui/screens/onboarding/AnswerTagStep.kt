/*
 * Posts the round's stored reply as the user's message unless skipped, then advances.
 */
package sg.weltevio.next.ui.screens.onboarding

@Suppress("NestedBlockDepth")
internal suspend fun OnboardingChatModel.answerTagStep(option: OnboardingChatModel.Option, round: OnboardingRound) {
    if (option.id != "skip") {
        // Missing or empty replies post nothing.
        round.replies[option.id]?.takeIf { it.isNotEmpty() }?.let { say(it, fromUser = true) }
    }
    roundIndex++
    askRound()
}
