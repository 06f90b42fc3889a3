/*
 * Holds one user's onboarding flags, recording which hints were dismissed and which first actions
 * happened, all defaulting to not done.
 */
package sg.weltevio.next.data.local

data class FirstRunProgress(
    val enrolled: Boolean = false,
    val savedDiaryOid: String? = null,
    val savedForEcho: Boolean = false,
    val hasOpenedMatch: Boolean = false,
    val hasLitMatch: Boolean = false,
    val writeHintDismissed: Boolean = false,
    val matchHintDismissed: Boolean = false,
    val likeHintDismissed: Boolean = false,
    val profileHintDismissed: Boolean = false,
    val hasViewedProfile: Boolean = false,
) {
    /**
     * Also requires a lit match, no dismissal and no profile visit yet.
     */
    fun shouldShowProfileHint(sourceDiaryOid: String): Boolean =
        isFirstMatch(sourceDiaryOid) && hasLitMatch && !profileHintDismissed && !hasViewedProfile
}
