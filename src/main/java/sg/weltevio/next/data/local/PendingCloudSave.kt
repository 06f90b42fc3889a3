package sg.weltevio.next.data.local

/**
 * Wraps one draft snapshot waiting for its cloud save.
 */
internal data class PendingCloudSave(val snapshot: LocalDiaryDraft)
