/*
 * The two helpfulness answers, each with the string it uses on the wire.
 */
package sg.weltevio.next.domain.model

enum class ProductAssistantHelpfulnessValue(
    val wireValue: String
) {
    HELPFUL(
        wireValue = "helpful"
    ),
    NOT_HELPFUL(
        wireValue = "not_helpful"
    );

    companion object {
        /**
         * Trims and lowercases before matching, so " Not_Helpful " gives NOT_HELPFUL. Null or
         * unknown input gives null.
         */
        fun from(rawValue: String?): ProductAssistantHelpfulnessValue? {
            val normalized = rawValue?.trim()?.lowercase()
            return entries.find { it.wireValue == normalized }
        }
    }
}
