/*
 * Pairs a diary draft with its cloud identity and the version counters used for syncing.
 */
package sg.weltevio.next.data.local

data class LocalDiaryDraft(
    val clientId: String,
    val draft: DiaryDraft,
    val cloudOid: String? = null,
    val revision: Int? = null,
    val localVersion: Long = 1L,
    val syncedVersion: Long = 0L,
    val updatedAt: Long = 0L,
    val recoveryOfClientId: String? = null,
    val cloudConflictRevision: Int? = null,
) {
    /**
     * The defaults of 1 over 0 make a new draft dirty.
     */
    val isDirty: Boolean get() = localVersion > syncedVersion
}
