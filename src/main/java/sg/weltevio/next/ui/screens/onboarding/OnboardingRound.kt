package sg.weltevio.next.ui.screens.onboarding

/** One onboarding round: a question with its options and replies. */
data class OnboardingRound(
    val key: String = "",
    val question: String = "",
    val options: List<Option> = emptyList(),
    val replies: Map<String, String> = emptyMap(),
) {
    /**
     * Every field has a default, so Kotlin also generates a no-argument constructor.
     */
    data class Option(
        val key: String = "",
        val label: String = "",
    )
}
