/*
 * Maps the wire strings to the two resolution outcomes, each with a default display label.
 */
package sg.weltevio.next.domain.model

enum class FeedbackResolutionValue(
    val wireValue: String,
    val defaultLabel: String
) {
    RESOLVED("resolved", "已解决"),
    UNRESOLVED("unresolved", "未解决");

    companion object {
        fun from(rawValue: String?): FeedbackResolutionValue? {
            // " Resolved " trims and lowercases to "resolved", giving RESOLVED; null input or an
            // unknown value returns null.
            val normalized = rawValue?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
