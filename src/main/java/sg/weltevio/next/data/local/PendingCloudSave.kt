package sg.weltevio.next.data.local

/**
 * Wraps one draft snapshot and is visible only within this file.
 */
private data class PendingCloudSave(val snapshot: LocalDiaryDraft)
