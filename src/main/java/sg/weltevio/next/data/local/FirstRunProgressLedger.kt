/*
 * Tracks a user's first-run walkthrough as a FirstRunProgress value, read and written through
 * injected functions keyed by user id. Each step reads current progress, returns early when it no
 * longer applies, and otherwise writes a copy with one field set, so a repeated call writes
 * nothing. Saving needs enrollment. Match and profile steps need isFirstMatch to accept the source
 * diary, and profile steps also need a lit match. Milestones pass true as the write's third
 * argument, while hint dismissals pass false.
 */
package sg.weltevio.next.data.local

internal class FirstRunProgressLedger(
    private val read: (String) -> FirstRunProgress,
    private val write: (String, FirstRunProgress, Boolean) -> Unit,
) {
    /**
     * A blank id yields default progress without calling read.
     */
    fun progress(userOid: String): FirstRunProgress =
        if (userOid.isBlank()) FirstRunProgress() else read(userOid)

    fun enroll(userOid: String) {
        if (userOid.isBlank()) return
        val current = progress(userOid)
        if (current.enrolled) return
        write(userOid, current.copy(enrolled = true), true)
    }

    fun recordSaved(userOid: String, diaryOid: String, ownerOid: String, allowEcho: Boolean) {
        val current = progress(userOid)
        // Only the first owned save after enrollment is kept. A second save, a blank diary id or a
        // diary owned by another user is ignored, so recordSaved("u1", "d2", "u2", true) leaves
        // progress unchanged.
        if (!current.enrolled ||
            current.savedDiaryOid != null ||
            diaryOid.isBlank() ||
            ownerOid != userOid
        ) {
            return
        }
        write(
            userOid,
            current.copy(savedDiaryOid = diaryOid, savedForEcho = allowEcho),
            true,
        )
    }

    fun markMatchOpened(userOid: String, sourceDiaryOid: String) {
        val current = progress(userOid)
        if (!current.isFirstMatch(sourceDiaryOid) || current.hasOpenedMatch) return
        write(userOid, current.copy(hasOpenedMatch = true), true)
    }

    fun markMatchLit(userOid: String, sourceDiaryOid: String) {
        val current = progress(userOid)
        if (!current.isFirstMatch(sourceDiaryOid) || current.hasLitMatch) return
        write(userOid, current.copy(hasLitMatch = true), true)
    }

    fun dismissWriteHint(userOid: String) {
        updateHint(userOid) { current -> current.copy(writeHintDismissed = true) }
    }

    fun dismissMatchHint(userOid: String) {
        updateHint(userOid) { current -> current.copy(matchHintDismissed = true) }
    }

    fun dismissLikeHint(userOid: String) {
        updateHint(userOid) { current -> current.copy(likeHintDismissed = true) }
    }

    fun dismissProfileHint(userOid: String, sourceDiaryOid: String) {
        val current = progress(userOid)
        if (!current.isFirstMatch(sourceDiaryOid) ||
            !current.hasLitMatch ||
            current.profileHintDismissed
        ) {
            return
        }
        write(userOid, current.copy(profileHintDismissed = true), false)
    }

    fun markProfileViewed(userOid: String, sourceDiaryOid: String) {
        val current = progress(userOid)
        if (!current.isFirstMatch(sourceDiaryOid) ||
            !current.hasLitMatch ||
            current.hasViewedProfile
        ) {
            return
        }
        write(userOid, current.copy(hasViewedProfile = true), true)
    }

    private fun updateHint(
        userOid: String,
        update: (FirstRunProgress) -> FirstRunProgress,
    ) {
        val current = progress(userOid)
        if (!current.enrolled) return
        val next = update(current)
        // Hint dismissals need enrollment. The equality check skips the write when the flag was
        // already set.
        if (next != current) write(userOid, next, false)
    }
}
