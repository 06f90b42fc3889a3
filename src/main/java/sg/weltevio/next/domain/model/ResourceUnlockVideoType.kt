/*
 * Maps a video type's wire string to an enum value, ignoring case.
 */
package sg.weltevio.next.domain.model

enum class ResourceUnlockVideoType(val wireValue: String) {
    REWARDED("rewarded"),
    INTERSTITIAL("interstitial");

    companion object {
        /**
         * A null or unknown value falls back to REWARDED.
         */
        fun fromWire(value: String?): ResourceUnlockVideoType =
            entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) } ?: REWARDED
    }
}
