/*
 * Records which unlock option comes first: fromWire parses the wire string, and options() turns
 * the order into a list holding both options.
 */
package sg.weltevio.next.domain.model

enum class UnlockOptionOrder(val wireValue: String) {
    PURCHASE_FIRST("purchase_first"),
    VIDEO_FIRST("video_first");

    /**
     * Both orders return the same two options, with only their positions swapped.
     */
    fun options(): List<UnlockOption> {
        return when (this) {
            PURCHASE_FIRST -> listOf(UnlockOption.PURCHASE, UnlockOption.VIDEO)
            VIDEO_FIRST -> listOf(UnlockOption.VIDEO, UnlockOption.PURCHASE)
        }
    }

    companion object {
        fun fromWire(value: String?): UnlockOptionOrder {
            // Matching ignores case, and null or unknown strings default to PURCHASE_FIRST.
            return entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) } ?: PURCHASE_FIRST
        }
    }
}
