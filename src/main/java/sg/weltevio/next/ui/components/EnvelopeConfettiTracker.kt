/*
 * Tracks diary ids in two in-memory sets that last as long as this object does.
 */
package sg.weltevio.next.ui.components

internal object EnvelopeConfettiTracker {
    private val processingSeen = mutableSetOf<String>()
    private val celebrated = mutableSetOf<String>()

    fun markProcessing(diaryOid: String) {
        processingSeen.add(diaryOid)
    }

    /**
     * True only if markProcessing has run for the id and markCelebrated has not; an id never
     * marked gives false.
     */
    fun shouldCelebrate(diaryOid: String): Boolean =
        diaryOid in processingSeen && diaryOid !in celebrated

    fun markCelebrated(diaryOid: String) {
        celebrated.add(diaryOid)
    }
}
