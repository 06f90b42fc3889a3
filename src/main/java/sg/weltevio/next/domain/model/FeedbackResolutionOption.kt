package sg.weltevio.next.domain.model

/** One answer offered on a [FeedbackResolutionCard]. */
data class FeedbackResolutionOption(
    val value: FeedbackResolutionValue,
    val label: String
)
