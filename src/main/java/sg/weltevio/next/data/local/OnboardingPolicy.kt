/*
 * Decides whether a source diary is the one saved during first-run enrollment.
 */
package sg.weltevio.next.data.local

internal fun FirstRunProgress.isFirstMatch(sourceDiaryOid: String): Boolean {
    return enrolled && savedForEcho && sourceDiaryOid.isNotBlank() && savedDiaryOid == sourceDiaryOid
}
