package sg.weltevio.next.domain.model

/** One answer offered on a [ProductAssistantHelpfulnessCard]. */
data class ProductAssistantHelpfulnessOption(
    val value: ProductAssistantHelpfulnessValue,
    val label: String
)
