package sg.weltevio.next.domain.model

/**
 * Five-flag audience model.
 *
 * If every flag is false the derived label is "仅自己可见", if all are true it is
 * "公开", otherwise "部分可见".
 */
data class DiaryAudience(
    val allowEcho: Boolean = true,
    val allowPull: Boolean = true,
    val visibleOnProfile: Boolean = true,
    val visibleToFriends: Boolean = true,
    val visibleToStrangers: Boolean = true
) {
    /**
     * True only when all five flags are set; a mix leaves both this and isAllClosed false.
     */
    val isAllOpen: Boolean
        get() = allowEcho && allowPull && visibleOnProfile && visibleToFriends && visibleToStrangers

    val isAllClosed: Boolean
        get() = !allowEcho && !allowPull && !visibleOnProfile && !visibleToFriends && !visibleToStrangers

    /** Derived summary label of the flags. */
    fun derivedLabel(): String = when {
        // The two checks are mutually exclusive, so their order doesn't matter; e.g. only
        // allowEcho false gives the partial label.
        isAllClosed -> "仅自己可见"
        isAllOpen -> "公开"
        else -> "部分可见"
    }

    companion object {
        /**
         * Sets every flag explicitly, matching the constructor defaults.
         */
        fun allOpen() = DiaryAudience(
            allowEcho = true, allowPull = true,
            visibleOnProfile = true, visibleToFriends = true, visibleToStrangers = true
        )

        fun allClosed() = DiaryAudience(
            allowEcho = false, allowPull = false,
            visibleOnProfile = false, visibleToFriends = false, visibleToStrangers = false
        )

        /** Maps a visibility string: "private" is all-closed, anything else all-open. */
        fun fromVisibility(visibility: String): DiaryAudience =
            if (visibility == "private") allClosed() else allOpen()
    }
}
