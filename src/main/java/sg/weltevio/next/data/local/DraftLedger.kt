/*
 * Holds the saved state of local diary drafts: the drafts, the active clientId, tombstones,
 * publication attempts, pending cloud saves, and import and backup markers.
 */
package sg.weltevio.next.data.local

internal data class DraftLedger(
    val schemaVersion: Int = 2,
    val drafts: List<LocalDiaryDraft> = emptyList(),
    val activeClientId: String? = null,
    val tombstones: List<DraftTombstone> = emptyList(),
    val legacyImported: Boolean = false,
    val publicationAttempts: List<DiaryPublicationAttempt> = emptyList(),
    val pendingCloudSaves: List<PendingCloudSave> = emptyList(),
    val lastAutomaticBackupAt: Long? = null
)

/**
 * Ties a clientId to its cloud oids and pending cloud oids; both lists default to empty.
 */
internal data class DraftTombstone(
    val clientId: String,
    val cloudOids: List<String> = emptyList(),
    val pendingCloudOids: List<String> = emptyList()
)
