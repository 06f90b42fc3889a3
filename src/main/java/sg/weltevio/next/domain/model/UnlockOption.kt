/*
 * Turns a case-insensitive wire string into an unlock option.
 */
package sg.weltevio.next.domain.model

enum class UnlockOption(val wireValue: String) {
    PURCHASE("purchase"),
    VIDEO("video");

    companion object {
        fun fromWire(value: String?): UnlockOption {
            // Null or unknown input falls back to PURCHASE, so "Video" gives VIDEO but "ad" gives
            // PURCHASE.
            return entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) } ?: PURCHASE
        }
    }
}
