package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.GenderFilter

private fun readTextFieldValue(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun readAudience(state: MutableState<DiaryAudience>): DiaryAudience {
    return state.value
}

private fun readGenderFilter(state: MutableState<GenderFilter>): GenderFilter {
    return state.value
}

/**
 * Items without a remoteImage are dropped, so images still uploading never reach the draft's image
 * list.
 */
private fun uploadedImages(items: SnapshotStateList<DiaryImageUploadItem>): List<DiaryImage> {
    return items.mapNotNull { it.remoteImage }
}

private fun readFlag14(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag15(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag17(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag18(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag20(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag21(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag23(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag24(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag26(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag27(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readInt31(state: MutableIntState): Int {
    return state.intValue
}

private fun readString42(state: MutableState<String>): String? {
    return state.value
}

private fun readDraft45(state: MutableState<DiaryDraft>): DiaryDraft? {
    return state.value
}

private fun readLong48(state: MutableState<Long>): Long? {
    return state.value
}

private fun readFlag51(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag52(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag54(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag55(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readLongValue57(state: MutableLongState): Long {
    return state.longValue
}

private fun readString63(state: MutableState<String>): String? {
    return state.value
}

private fun readFlag67(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag68(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag72(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag73(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag75(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag76(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlag78(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag79(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readInteger81(state: MutableState<Int>): Int? {
    return state.value
}

private fun readInteger84(state: MutableState<Int>): Int? {
    return state.value
}

private fun readInteger87(state: MutableState<Int>): Int? {
    return state.value
}

/**
 * Returns the packed form, so a value read here and passed to writeOffset91 rebuilds the same
 * Offset.
 */
private fun readOffset90(state: MutableState<Offset>): Long {
    return state.value.packedValue
}

private fun writeOffset91(state: MutableState<Offset>, packed: Long) {
    // Inverse of readOffset90: the high 32 bits hold the float bits of x and the low 32 bits those
    // of y. For example, 0x3F800000_40000000 gives Offset(1f, 2f).
    state.value = Offset(Float.fromBits((packed ushr 32).toInt()), Float.fromBits(packed.toInt()))
}

private fun readInt93(state: MutableIntState): Int {
    return state.intValue
}

private fun readString96(state: MutableState<String>): String? {
    return state.value
}

private fun readString99(state: MutableState<String>): String? {
    return state.value
}

private fun readFlag102(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag103(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readCollectionPage106(state: MutableState<DiaryCollectionPage>): DiaryCollectionPage {
    return state.value
}

private fun readOidSet109(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun readAudience112(state: MutableState<DiaryAudience>): DiaryAudience {
    return state.value
}

private fun readGenderFilter115(state: MutableState<GenderFilter>): GenderFilter {
    return state.value
}

private fun readOidSet118(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun readFlag121(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag122(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun loadCollections(
    scope: CoroutineScope,
    repository: DiaryRepository,
    collectionPage: MutableState<DiaryCollectionPage>,
    isPublishing: MutableState<Boolean>,
    selectedCollectionOids: MutableState<Set<String>>,
    context: Context
) {
    scope.launch {
        repository.listDiaryCollections().onSuccess { page ->
            writeCollectionPage107(collectionPage, page)
            val availableOids = page.collections.map { it.oid }.toSet()
            // While publishing, the selection is left untouched. Otherwise it is cut to the oids
            // still listed and to at most one: selected {a, b} with available {b, c} becomes {b}.
            if (!readFlag26(isPublishing)) {
                writeOidSet110(
                    selectedCollectionOids,
                    readOidSet109(selectedCollectionOids).intersect(availableOids).take(1).toSet()
                )
            }
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "合集加载失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Returns false only when a save was attempted and did not land. Skipped or unchanged saves count
 * as success.
 */
private fun saveDraft(
    isDirtySave: Boolean,
    selectedImages: SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    syncCoordinator: DiaryDraftSyncCoordinator,
    localUserId: String,
    dirty: MutableState<Boolean>,
    canSave: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
    draftClientId: MutableState<String?>,
    bodyField: MutableState<TextFieldValue>,
    audienceSelection: MutableState<DiaryAudience>,
    genderSelection: MutableState<GenderFilter>,
    selectedCollectionOids: MutableState<Set<String>>,
    publicationPending: MutableState<Boolean>,
    lastSavedDraft: MutableState<DiaryDraft?>,
    localVersion: MutableState<Long?>,
    statusMessage: MutableState<String?>,
    cloudOid: MutableState<String?>,
    draftCount: MutableIntState,
    afterCapture: Boolean = false,
    manual: Boolean = false
): Boolean {
    // Set before the early returns, so a skipped save still leaves the draft marked dirty for the
    // next attempt.
    if (afterCapture) writeFlag55(dirty, true)
    if (isDirtySave || !readFlag102(canSave) || readFlag26(isPublishing)) return true
    // With no existing draft, an empty body and no images, no draft record is created.
    if (readString42(draftClientId) == null && readTextFieldValue(bodyField).text.isEmpty() && selectedImages.isEmpty()) {
        return true
    }
    return try {
        val preparedDraft = DiaryDraft(
            readTextFieldValue(bodyField).text,
            uploadedImages(selectedImages),
            readAudience(audienceSelection),
            readGenderFilter(genderSelection),
            readOidSet109(selectedCollectionOids).toList(),
            selectedImages.map { it.persisted() }
        )
        // publicationPending bypasses this check, so a retry after a failed save writes even when
        // the content compares equal to the last saved draft.
        if (!readFlag51(publicationPending) && preparedDraft == readDraft45(lastSavedDraft)) {
            writeFlag55(dirty, false)
            return true
        }
        // New drafts, and automatic saves while dirty, go through saveDraft. Everything else uses
        // the versioned automatic path.
        val saved = if (readString42(draftClientId) == null || (!manual && readFlag54(dirty))) {
            draftStore.saveDraft(readString42(draftClientId), preparedDraft, expectedLocalVersion = readLong48(localVersion))
        } else {
            // The versioned path needs a known local version and fails without one. A null result
            // means the stored draft no longer matches that version.
            draftStore.drafts.saveAutomaticDraft(readString42(draftClientId)!!, preparedDraft, readLong48(localVersion) ?: return false) ?: run {
                if (draftStore.drafts.publicationAttempt(readString42(draftClientId)!!) != null) {
                    writeString100(statusMessage, "上次发布结果待确认，请先核对已发布动态；草稿已保留")
                    // A pending publication attempt is reported as failure only for manual saves.
                    // Automatic saves carry on.
                    return !manual
                }
                writeString100(statusMessage, "草稿已在其他页面更新，请重新打开后继续")
                return false
            }
        }
        // State is updated only after the store accepted the draft, so lastSavedDraft and
        // localVersion always describe what was stored.
        writeFlag55(dirty, false)
        writeDraft46(lastSavedDraft, saved.draft)
        writeLong49(localVersion, saved.localVersion)
        writeString43(draftClientId, saved.clientId)
        writeString97(cloudOid, saved.cloudOid)
        writeFlag52(publicationPending, false)
        // The count is re-read from the store, since a new draft may have been created.
        writeInt94(draftCount, draftStore.listDrafts().size)
        writeString100(statusMessage, if (saved.cloudConflictRevision != null) "本机已保存；云端另有版本，自动备份已暂停" else "本机已保存")
        // Cloud sync is requested only after a successful local save.
        syncCoordinator.requestSync(localUserId)
        true
    } catch (error: Exception) {
        // Marking the publication as pending makes the next call skip the equality check and retry
        // the write.
        writeFlag52(publicationPending, true)
        writeString100(statusMessage, "本机保存失败，请保留此页面并重试")
        false
    }
}
