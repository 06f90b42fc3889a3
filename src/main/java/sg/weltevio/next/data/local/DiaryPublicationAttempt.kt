/*
 * Holds one LocalDiaryDraft snapshot as an immutable data class with value equality.
 */
package sg.weltevio.next.data.local

data class DiaryPublicationAttempt(
    val snapshot: LocalDiaryDraft
)
