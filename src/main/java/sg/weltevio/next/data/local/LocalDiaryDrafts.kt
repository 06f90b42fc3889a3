/*
 * Keeps an on-device JSON ledger of diary drafts, deletion tombstones, queued publication and
 * cloud-save snapshots, and the last automatic backup time, read and written through the injected
 * persistence. Every mutator builds a new ledger copy and hands it to commit, which writes first
 * and only then replaces the in-memory state. Public methods are synchronized on the instance, and
 * readers receive copies whose lists are rebuilt. Cloud sync queues a snapshot with beginCloudSave
 * or beginPublication, then reconciles the server reply through acknowledgeCloudSave,
 * mergeCloudDrafts or completePublish using the localVersion, syncedVersion and revision counters.
 * Deleted drafts leave tombstones whose cloud OIDs are drained through pendingDeletes and
 * acknowledgeCloudDelete.
 */
package sg.weltevio.next.data.local

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.DiaryAudience

/**
 * On-device diary draft ledger. It keeps unsent local edits together with the sync metadata that
 * is needed to merge cloud backups without overwriting an unsent local edit.
 */
class LocalDiaryDrafts(
    private val persistence: DiaryDraftPersistence,
    private val newClientId: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // One Gson instance both decodes the ledger in readState and encodes it in commit.
    private val gson = Gson()
    // The ledger is loaded once, at construction. If readState throws, no instance exists, so no
    // commit can replace the stored ledger.
    private var state = readState()

    // Returns an empty ledger when persistence has nothing stored. Otherwise it checks the raw
    // JSON for all four top-level keys before mapping it to DraftLedger, then validates the ledger
    // invariants below.
    private fun readState(): DraftLedger {
        val raw = persistence.read() ?: return DraftLedger()
        return try {
            // asJsonObject throws for a non-object root. That exception is a RuntimeException and
            // is converted by the catch below.
            val root = JsonParser().parse(raw).asJsonObject
            require(
                root.has("schemaVersion") &&
                    root.has("drafts") &&
                    root.has("tombstones") &&
                    root.has("legacyImported"),
            )
            // A null mapping result raises IOException directly. It is not a RuntimeException, so
            // it escapes the catch without being wrapped.
            gson.fromJson(raw, DraftLedger::class.java)?.also { ledger ->
                require(ledger.schemaVersion == 2) { "Unsupported draft ledger" }
                // Client ids must be unique among live drafts.
                require(ledger.drafts.map { it.clientId }.distinct().size == ledger.drafts.size)
                require(
                    ledger.drafts.all {
                        // Each draft needs a non-blank id, localVersion of at least 1, and
                        // syncedVersion between 0 and localVersion. For example, localVersion 3
                        // allows syncedVersion 0 through 3.
                        it.clientId.isNotBlank() && it.localVersion >= 1 &&
                            it.syncedVersion in 0..it.localVersion &&
                            it.draft.content.length >= 0 && it.draft.images.size >= 0 && it.draft.collectionOids.size >= 0
                    },
                )
                // An active id, when set, must name a live draft.
                require(ledger.activeClientId == null || ledger.drafts.any { it.clientId == ledger.activeClientId })
                val tombstoneIds = ledger.tombstones.mapTo(mutableSetOf()) { it.clientId }
                // An id cannot be both a live draft and a tombstone.
                require(ledger.drafts.none { it.clientId in tombstoneIds })
                // Each draft may have at most one unresolved publication attempt and at most one
                // pending cloud save.
                require(ledger.publicationAttempts.map { it.snapshot.clientId }.distinct().size == ledger.publicationAttempts.size)
                require(ledger.pendingCloudSaves.map { it.snapshot.clientId }.distinct().size == ledger.pendingCloudSaves.size)
                (ledger.publicationAttempts.map { it.snapshot } + ledger.pendingCloudSaves.map { it.snapshot }).forEach { snapshot ->
                    require(snapshot.clientId.isNotBlank() && snapshot.localVersion >= 1 && snapshot.draft.content.length >= 0)
                }
            } ?: throw IOException("Empty draft ledger")
        } catch (e: RuntimeException) {
            // Every RuntimeException from parsing, Gson mapping or a failed require becomes an
            // IOException. Nothing is written back here.
            throw IOException("Cannot read draft ledger; existing file was preserved", e)
        }
    }

    // Single write path for all mutations. Persisting happens before the swap, so if
    // persistence.write throws, the in-memory state stays at the previous ledger.
    private fun commit(next: DraftLedger) {
        // An equal ledger skips the write, so no-op updates such as re-selecting the active draft
        // cost no I/O.
        if (next == state) return
        val serialized = gson.toJson(next)
        persistence.write(serialized)
        state = next
    }

    // Rebuilds the three lists so the stored draft does not share list instances with the caller.
    private fun frozen(diary: DiaryDraft): DiaryDraft = diary.copy(
        images = diary.images.toList(),
        collectionOids = diary.collectionOids.toList(),
        localImages = diary.localImages.toList(),
    )

    // Applied to every draft handed out or stored, so callers never receive the ledger's own list
    // instances.
    private fun detached(local: LocalDiaryDraft) = local.copy(draft = frozen(local.draft))

    // Draws a new id and rejects blank ids and ids already used by a draft or tombstone. A
    // collision throws IllegalArgumentException instead of retrying.
    private fun freshId(): String {
        val id = newClientId()
        require(id.isNotBlank() && state.drafts.none { it.clientId == id } && state.tombstones.none { it.clientId == id })
        return id
    }

    // Most recently updated drafts come first.
    @Synchronized
    fun listDrafts(): List<LocalDiaryDraft> = state.drafts
        .sortedByDescending { it.updatedAt }
        .map(::detached)

    @Synchronized
    fun getDraft(clientId: String): LocalDiaryDraft? = state.drafts
        .firstOrNull { it.clientId == clientId }
        ?.let(::detached)

    // Calling the synchronized getDraft from here is fine because JVM monitors are reentrant.
    @Synchronized
    fun getActiveDraft(): LocalDiaryDraft? = state.activeClientId?.let(::getDraft)

    // Delegates with a null id, so a fresh id is always used and the draft becomes active.
    @Synchronized
    fun startNewDraft(draft: DiaryDraft = DiaryDraft()): LocalDiaryDraft =
        saveDraft(clientId = null, draft = draft)

    /**
     * Saves direct edits. A null [clientId] creates a new draft. When the edit cannot safely be
     * applied to the existing draft, it is saved under a fresh client id instead.
     */
    @Synchronized
    fun saveDraft(
        clientId: String?,
        draft: DiaryDraft,
        activate: Boolean = true,
        expectedVersion: Long? = null,
    ): LocalDiaryDraft {
        // Freezing before the comparisons lets the equality checks below compare against stored
        // content.
        val frozen = frozen(draft)
        // This is null when clientId is null or names no live draft.
        val current = state.drafts.firstOrNull { it.clientId == clientId }
        // A stale expected version, a changed edit of a conflicted draft, or a changed edit while a
        // publication is unresolved must not overwrite the stored draft; the content is saved as a
        // separate local draft instead.
        val unsafeExistingEdit = clientId != null && (
            (expectedVersion != null && current?.localVersion != expectedVersion) ||
                (current?.cloudConflictRevision != null && current.draft != frozen) ||
                (
                    state.publicationAttempts.any { it.snapshot.clientId == clientId } &&
                        current?.draft != frozen
                )
            )
        // Example: a caller holding expectedVersion 2 while the stored draft is at 3 gets a new
        // id, and version 3 stays untouched.
        val effectiveClientId = if (clientId == null || unsafeExistingEdit) freshId() else clientId
        // Only a safe edit with an explicit id can reach this check with a tombstoned id. Fresh
        // ids are already checked against tombstones.
        require(state.tombstones.none { it.clientId == effectiveClientId }) {
            "Cannot edit a deleted draft"
        }
        val existing = state.drafts.firstOrNull { it.clientId == effectiveClientId }
        // An unknown id with no expectedVersion throws here. With an expectedVersion, the null
        // current version already counts as unsafe, so the content becomes a new draft.
        require(clientId == null || unsafeExistingEdit || existing != null) { "Unknown draft" }
        // A new draft takes LocalDiaryDraft's defaults apart from id, content and time.
        val saved = when {
            existing == null -> LocalDiaryDraft(
                clientId = effectiveClientId,
                draft = frozen,
                updatedAt = now(),
            )
            // Unchanged content keeps the version and timestamp, but the commit below may still
            // change the active draft.
            existing.draft == frozen -> existing
            else -> existing.copy(
                draft = frozen,
                localVersion = existing.localVersion + 1,
                updatedAt = now(),
                // An edited draft no longer carries its recovery provenance.
                recoveryOfClientId = null,
            )
        }
        // Replacing a draft by filtering and appending moves it to the end of the list. Order is
        // irrelevant because listDrafts sorts by updatedAt.
        commit(
            state.copy(
                drafts = state.drafts.filterNot { it.clientId == effectiveClientId } + saved,
                activeClientId = if (activate) effectiveClientId else state.activeClientId,
            ),
        )
        return detached(saved)
    }

    /**
     * Persists an automatic save. Unlike [saveDraft], it never creates a conflict copy; it returns
     * null when the version is stale or a publication is unresolved.
     */
    @Synchronized
    fun saveAutomaticDraft(
        clientId: String,
        draft: DiaryDraft,
        expectedVersion: Long,
    ): LocalDiaryDraft? {
        // An unknown draft yields null rather than an exception.
        val current = state.drafts.firstOrNull { it.clientId == clientId } ?: return null
        // Example: expectedVersion 4 against a stored version 5 means a newer edit won, so nothing
        // is written.
        if (current.localVersion != expectedVersion) return null
        if (state.publicationAttempts.any { it.snapshot.clientId == clientId }) return null
        val frozen = frozen(draft)
        // Identical content returns the stored draft with no version bump and no commit.
        if (current.draft == frozen) return detached(current)
        // Unlike saveDraft, this keeps recoveryOfClientId, does not check cloudConflictRevision,
        // and never changes the active draft.
        val saved = current.copy(
            draft = frozen,
            localVersion = current.localVersion + 1,
            updatedAt = now(),
        )
        commit(
            state.copy(
                drafts = state.drafts.filterNot { it.clientId == clientId } + saved,
            ),
        )
        return detached(saved)
    }

    /**
     * Image uploads may resume only for a known draft without an unresolved publication.
     */
    @Synchronized
    fun canResumeImageUploads(clientId: String): Boolean =
        state.drafts.any { it.clientId == clientId } &&
            state.publicationAttempts.none { it.snapshot.clientId == clientId }

    // Throws for an unknown id. The returned copy is taken before activation, which does not alter
    // draft content.
    @Synchronized
    fun selectDraft(clientId: String): LocalDiaryDraft {
        val draft = getDraft(clientId) ?: throw IllegalArgumentException("Unknown draft")
        commit(state.copy(activeClientId = clientId))
        return draft
    }

    // Runs at most once: the legacyImported flag is set in the same commit as the imported draft,
    // so later calls return immediately.
    @Synchronized
    fun importLegacy(draft: DiaryDraft, identity: CloudDiaryDraftIdentity) {
        if (state.legacyImported) return
        // The legacy client id is reused only if it is non-blank and not used by any draft or
        // tombstone. Otherwise a fresh id is drawn.
        val importedId = identity.clientId?.takeIf { it.isNotBlank() }
            ?.takeIf { candidate ->
                state.drafts.none { it.clientId == candidate } && state.tombstones.none { it.clientId == candidate }
            } ?: freshId()
        val imported = LocalDiaryDraft(
            clientId = importedId,
            draft = frozen(draft),
            cloudOid = identity.oid,
            revision = identity.revision,
            updatedAt = now(),
        )
        // The imported draft becomes active only when no draft is active yet.
        commit(
            state.copy(
                drafts = state.drafts + imported,
                activeClientId = state.activeClientId ?: importedId,
                legacyImported = true,
            ),
        )
    }

    @Synchronized
    fun hasImportedLegacy(): Boolean = state.legacyImported

    // Returns a copy whose snapshot lists are rebuilt.
    @Synchronized
    fun publicationAttempt(clientId: String): DiaryPublicationAttempt? =
        state.publicationAttempts.firstOrNull { it.snapshot.clientId == clientId }
            ?.let { it.copy(snapshot = detached(it.snapshot)) }

    // Records the exact snapshot being published so retries and later edits can be checked against
    // it.
    @Synchronized
    fun beginPublication(clientId: String, snapshot: LocalDiaryDraft) {
        // The id argument must match the snapshot, because the attempt is looked up by the
        // snapshot's id.
        require(snapshot.clientId == clientId) { "Publication identity does not match its snapshot" }
        // A second call with an identical frozen snapshot is a no-op. Any other snapshot for the
        // same id throws.
        state.publicationAttempts.firstOrNull { it.snapshot.clientId == clientId }?.let { attempt ->
            require(attempt == DiaryPublicationAttempt(detached(snapshot))) {
                // A retry by clientId can only reuse exactly the preserved payload.
                "This draft already has an unresolved publication"
            }
            return
        }
        val current = state.drafts.firstOrNull { it.clientId == clientId }
            ?: throw IllegalArgumentException("Unknown draft")
        // The snapshot may lag behind the stored draft. Example: a snapshot at version 3 is valid
        // while the draft is at 5, but version 6 or 0 is rejected.
        require(snapshot.localVersion in 1..current.localVersion) { "Invalid publication snapshot" }
        commit(state.copy(publicationAttempts = state.publicationAttempts + DiaryPublicationAttempt(detached(snapshot))))
    }

    // Removing an absent attempt yields an equal ledger, so commit writes nothing.
    @Synchronized
    fun clearPublicationAttempt(clientId: String) {
        commit(state.copy(publicationAttempts = state.publicationAttempts.filterNot { it.snapshot.clientId == clientId }))
    }

    // Queues a snapshot for cloud upload. Its localVersion later fences acknowledgeCloudSave.
    @Synchronized
    fun beginCloudSave(snapshot: LocalDiaryDraft) {
        val current = state.drafts.firstOrNull { it.clientId == snapshot.clientId }
            ?: throw IllegalArgumentException("Unknown draft")
        require(snapshot.localVersion in 1..current.localVersion) { "Invalid cloud save snapshot" }
        // Cloud saves are refused while a publication for the same draft is unresolved.
        require(state.publicationAttempts.none { it.snapshot.clientId == snapshot.clientId }) { "Publication is unresolved" }
        val save = PendingCloudSave(detached(snapshot))
        // An already queued snapshot for this draft wins and the new one is dropped. The
        // validation above still runs first, so invalid snapshots throw even then.
        if (state.pendingCloudSaves.any { it.snapshot.clientId == snapshot.clientId }) return
        commit(state.copy(pendingCloudSaves = state.pendingCloudSaves + save))
    }

    // True when some pending save belongs to a draft that is not conflicted. A pending save whose
    // draft no longer exists also counts, because the lookup then yields null.
    @Synchronized
    fun needsCloudReconciliation(): Boolean = state.pendingCloudSaves.any { pending ->
        state.drafts.firstOrNull { it.clientId == pending.snapshot.clientId }?.cloudConflictRevision == null
    }

    @Synchronized
    fun hasPendingCloudSave(clientId: String): Boolean =
        state.pendingCloudSaves.any { it.snapshot.clientId == clientId }

    @Synchronized
    fun pendingCloudSave(clientId: String): LocalDiaryDraft? =
        state.pendingCloudSaves
            .firstOrNull { it.snapshot.clientId == clientId }
            ?.let { detached(it.snapshot) }

    // Returns how long to wait before the next automatic backup. Example with an interval of
    // 60000: last 1000 and at 31000 give 30000; at 100000 gives 0 after clamping. No recorded
    // backup gives the full interval or 0, depending on waitBeforeFirst.
    @Synchronized
    fun automaticBackupDelay(at: Long, intervalMillis: Long, waitBeforeFirst: Boolean = true): Long {
        val last = state.lastAutomaticBackupAt
        return when {
            last == null -> if (waitBeforeFirst) intervalMillis else 0L
            // A clock earlier than the recorded start falls through to the full interval.
            at >= last -> (intervalMillis - (at - last)).coerceAtLeast(0L)
            else -> intervalMillis
        }
    }

    // The recorded time is the one passed in, not now().
    @Synchronized
    fun markAutomaticBackupStarted(at: Long) {
        commit(state.copy(lastAutomaticBackupAt = at))
    }

    // The server revision must be exactly one above the local known revision, with null counting
    // as 0, so a first upload expects revision 1. Content is compared trimmed, images by OID only,
    // and a null audience as allClosed. A draft without a cloudOid accepts any OID.
    private fun LocalDiaryDraft.matchesUploadedSnapshot(saved: CloudDiaryDraft): Boolean =
        saved.clientId == clientId &&
            (cloudOid == null || cloudOid == saved.oid) &&
            saved.revision.toLong() == (revision ?: 0) + 1L &&
            draft.content.trim() == saved.content &&
            draft.images.map { it.oid } == saved.images.map { it.oid } &&
            (draft.audience ?: DiaryAudience.allClosed()) == saved.audience &&
            draft.genderFilter == saved.genderFilter

    // Folds each cloud draft into the working copy next and commits once at the end. A cloud draft
    // whose revision is not newer than the matched local one reaches no branch of the when, so it
    // is ignored.
    @Synchronized
    fun mergeCloudDrafts(cloudDrafts: List<CloudDiaryDraft>) {
        var next = state
        cloudDrafts.forEach { saved ->
            val cloudClientId = saved.clientId.takeIf { it.isNotBlank() } ?: "cloud:${saved.oid}"
            // Finds the queued save that this cloud revision confirms, if any.
            val pendingSave = next.pendingCloudSaves.firstOrNull { it.snapshot.matchesUploadedSnapshot(saved) }
            val confirmedPublication = pendingSave?.snapshot

            // A tombstone matches by client id or by any OID it has ever owned.
            val deleted = next.tombstones.firstOrNull {
                it.clientId == cloudClientId || saved.oid in it.cloudOids
            }
            // The cloud OID is added to both the tombstone's owned OIDs and its delete queue, with
            // duplicates removed.
            if (deleted != null) {
                // Deletion wins: the cloud OID is queued for deletion and the pending save of the
                // deleted draft is dropped.
                next = next.copy(
                    pendingCloudSaves = next.pendingCloudSaves.filterNot { it.snapshot.clientId == deleted.clientId },
                    tombstones = next.tombstones.map {
                        if (it.clientId == deleted.clientId) {
                            it.copy(
                                cloudOids = (it.cloudOids + saved.oid).distinct(),
                                pendingCloudOids = (it.pendingCloudOids + saved.oid).distinct(),
                            )
                        } else it
                    },
                )
                // This continues with the next cloud draft; it does not leave mergeCloudDrafts.
                return@forEach
            }

            // A local draft matches by client id or by its linked cloud OID.
            val existing = next.drafts.firstOrNull {
                it.clientId == cloudClientId || it.cloudOid == saved.oid
            }
            val cloudDraft = DiaryDraft(
                content = saved.content,
                images = saved.images.toList(),
                audience = saved.audience,
                genderFilter = saved.genderFilter,
            )
            when {
                // A cloud draft unknown locally is adopted with syncedVersion 1 and the server's
                // update time.
                existing == null -> next = next.copy(
                    drafts = next.drafts + LocalDiaryDraft(
                        clientId = cloudClientId,
                        draft = cloudDraft,
                        cloudOid = saved.oid,
                        revision = saved.revision,
                        syncedVersion = 1,
                        updatedAt = saved.updatedAt.time,
                    ),
                )
                // This branch needs a newer revision, a pending save matching this cloud copy for
                // this same draft, and no open conflict.
                saved.revision > (existing.revision ?: 0) && confirmedPublication != null &&
                    confirmedPublication.clientId == existing.clientId &&
                    existing.cloudConflictRevision == null -> {
                    next = next.copy(
                        pendingCloudSaves = next.pendingCloudSaves.filterNot {
                            it.snapshot.clientId == confirmedPublication.clientId
                        },
                        drafts = next.drafts.map {
                            // The cloud revision matches the pending save, so it is acknowledged.
                            if (it.clientId == existing.clientId) {
                                it.copy(
                                    cloudOid = saved.oid,
                                    revision = saved.revision,
                                    syncedVersion = maxOf(it.syncedVersion, confirmedPublication.localVersion),
                                )
                            } else it
                        },
                    )
                }
                // Any other newer revision counts as a conflict with local edits.
                saved.revision > (existing.revision ?: 0) -> {
                    // A newer cloud revision that matches no pending save is kept as a separate
                    // recovery draft, so neither the cloud nor the local content is lost.
                    val recoveryId = "recovery-" + UUID.nameUUIDFromBytes(
                        "${existing.clientId}:${saved.oid}:${saved.revision}".toByteArray(),
                    )
                    // An existing or deleted recovery draft with that id is not recreated.
                    if (next.drafts.none { it.clientId == recoveryId } &&
                        next.tombstones.none { it.clientId == recoveryId }
                    ) {
                        next = next.copy(
                            drafts = next.drafts + LocalDiaryDraft(
                                clientId = recoveryId,
                                draft = cloudDraft,
                                updatedAt = saved.updatedAt.time,
                                recoveryOfClientId = existing.clientId,
                            ),
                        )
                    }
                    // The remote OID is not associated with the local draft; the draft is only
                    // marked with the highest conflicting cloud revision.
                    next = next.copy(
                        drafts = next.drafts.map {
                            // Example: no earlier conflict and cloud revision 7 give
                            // cloudConflictRevision 7; a later revision 5 keeps 7.
                            if (it.clientId == existing.clientId) {
                                it.copy(
                                    cloudConflictRevision = maxOf(it.cloudConflictRevision ?: 0, saved.revision),
                                )
                            } else {
                                it
                            }
                        },
                    )
                }
            }
        }
        // Drafts, tombstones and pending saves from all cloud drafts are written in one commit.
        commit(next)
    }

    /**
     * [sentVersion] fences a save against edits made while the network request is in flight. Only
     * the exact local snapshot that was queued can be committed, and the snapshot is compared
     * against the acknowledgement.
     */
    @Synchronized
    fun acknowledgeCloudSave(clientId: String, sentVersion: Long, cloud: CloudDiaryDraft) {
        // Only the single queued save for this draft can be confirmed.
        val confirmedSnapshot = state.pendingCloudSaves
            .firstOrNull { it.snapshot.clientId == clientId }?.snapshot
        // A version mismatch means the queued snapshot is not the one that was sent. Example:
        // queued version 4 and sentVersion 3 fall back to merging.
        if (confirmedSnapshot == null || confirmedSnapshot.localVersion != sentVersion ||
            !confirmedSnapshot.matchesUploadedSnapshot(cloud)
        ) {
            // An acknowledgement that matches no queued snapshot is merged like any other cloud
            // draft.
            mergeCloudDrafts(listOf(cloud))
            return
        }
        // The tombstone path takes precedence over the draft checks below.
        state.tombstones.firstOrNull { it.clientId == clientId }?.let { tombstone ->
            // A save may win the network race but lose the local race to deletion. Clear only its
            // in-flight marker; the server OID remains owned by the tombstone until its delete
            // request also completes.
            commit(
                state.copy(
                    pendingCloudSaves = state.pendingCloudSaves.filterNot { it.snapshot.clientId == clientId },
                    tombstones = state.tombstones.map { stored ->
                        if (stored.clientId == clientId) {
                            stored.copy(
                                cloudOids = (stored.cloudOids + cloud.oid).distinct(),
                                pendingCloudOids = (stored.pendingCloudOids + cloud.oid).distinct(),
                            )
                        } else {
                            stored
                        }
                    },
                ),
            )
            return
        }
        // Without a draft or tombstone the acknowledgement changes nothing, and the pending save
        // stays queued.
        val current = state.drafts.firstOrNull { it.clientId == clientId } ?: return
        // Example: sentVersion 6 against a stored draft at version 5 throws.
        require(sentVersion in 1..current.localVersion) { "Invalid cloud acknowledgement version" }
        if (current.cloudConflictRevision != null) {
            // A conflicted draft and its pending save stay untouched until the conflict is resolved.
            return
        }
            // The queued save is dropped and the draft is linked to the cloud OID. Example: local
            // revision 3 and cloud revision 4 give 4; syncedVersion rises to sentVersion if
            // higher.
            commit(
                state.copy(
                    pendingCloudSaves = state.pendingCloudSaves.filterNot { it.snapshot.clientId == clientId },
                    drafts = state.drafts.map {
                        if (it.clientId == clientId) {
                            it.copy(
                                cloudOid = cloud.oid,
                                revision = maxOf(it.revision ?: 0, cloud.revision),
                                syncedVersion = maxOf(it.syncedVersion, sentVersion),
                            )
                        } else {
                            it
                        }
                    },
                ),
            )
    }

    // Removes the draft, clears the active id if it pointed here, and adds a tombstone. An
    // uploaded draft's OID is queued for deletion; a never-uploaded draft gets an empty tombstone
    // that still blocks its id.
    private fun DraftLedger.withDeleted(draft: LocalDiaryDraft): DraftLedger {
        val oid = draft.cloudOid
        return copy(
            drafts = drafts.filterNot { it.clientId == draft.clientId },
            activeClientId = if (activeClientId == draft.clientId) null else activeClientId,
            tombstones = tombstones + DraftTombstone(
                clientId = draft.clientId,
                cloudOids = listOfNotNull(oid),
                pendingCloudOids = listOfNotNull(oid),
            ),
        )
    }

    // An unknown or already deleted id is a no-op.
    @Synchronized
    fun deleteDraft(clientId: String) {
        val existing = state.drafts.firstOrNull { it.clientId == clientId } ?: return
        commit(state.withDeleted(existing))
    }

    // Finishes a publication: the attempt and any pending save are cleared, the draft is
    // tombstoned, and edits newer than the published version survive as a new draft.
    @Synchronized
    fun completePublish(clientId: String, sentVersion: Long) {
        var next = state.copy(
            publicationAttempts = state.publicationAttempts.filterNot { it.snapshot.clientId == clientId },
            pendingCloudSaves = state.pendingCloudSaves.filterNot { it.snapshot.clientId == clientId },
        )
        // A missing draft still gets its attempt and pending save cleared.
        val publishedDraft = state.drafts.firstOrNull { it.clientId == clientId } ?: run {
            commit(next)
            return
        }
        require(sentVersion in 1..publishedDraft.localVersion) { "Invalid published version" }
        next = next.withDeleted(publishedDraft)
        // Example: publishing version 3 of a draft at version 5 copies the version-5 content into
        // a new draft with a fresh id and no cloud link.
        if (publishedDraft.localVersion > sentVersion) {
            // The draft was edited after the published snapshot. The newer edit is kept as a new
            // draft under a fresh client id.
            val newDraft = LocalDiaryDraft(clientId = freshId(), draft = publishedDraft.draft, updatedAt = now())
            next = next.copy(
                drafts = next.drafts + newDraft,
                activeClientId = if (state.activeClientId == clientId) newDraft.clientId else next.activeClientId,
            )
        }
        commit(next)
    }

    // Produces one entry per OID still awaiting a server delete, tagged with its tombstone's
    // client id.
    @Synchronized
    fun pendingDeletes(): List<LocalDiaryDraftDeletion> = state.tombstones.flatMap { tombstone ->
        tombstone.pendingCloudOids.map { LocalDiaryDraftDeletion(tombstone.clientId, it) }
    }

    // Removes the OID from every tombstone's delete queue. Tombstones and their owned OIDs remain,
    // so mergeCloudDrafts still recognizes that OID later.
    @Synchronized
    fun acknowledgeCloudDelete(cloudOid: String) {
        commit(
            state.copy(
                tombstones = state.tombstones.map {
                    it.copy(pendingCloudOids = it.pendingCloudOids.filterNot { oid -> oid == cloudOid })
                },
            ),
        )
    }
}
