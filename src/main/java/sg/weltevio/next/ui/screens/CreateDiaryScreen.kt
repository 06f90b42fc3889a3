package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.ImagePickerActivity

private const val EXPRESS_UNLOCK_PHRASE = "\u5982\u679c\u53ef\u4ee5\u7684\u8bdd"
private const val FREE_IMAGE_LIMIT = 3
private const val MAX_IMAGE_LIMIT = 9

// Resolves the current user and shows the diary editor once a user id is available.
@Composable
fun CreateDiaryScreen(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
    onSaveSuccess: (diaryId: String) -> Unit,
    showToolbar: Boolean = true,
    showImages: Boolean = true,
    diaryId: String? = null
) {
    // Seeding with the cached user lets the editor appear on the first composition instead of
    // waiting for the flow's first emission.
    val userState: State<User?> = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    val userId = userState.value?.oid
    // A null or blank id renders nothing; the screen stays empty until a user with a non-blank oid
    // arrives.
    if (userId.isNullOrBlank()) return

    // Restart the editor's state whenever the user or the edited diary changes.
    key(userId, diaryId) {
        // The check above guarantees userId is non-null and non-blank here.
        CreateDiaryEditor(
            diaryRepository = diaryRepository,
            authRepository = authRepository,
            onNavigateBack = onNavigateBack,
            onSaveSuccess = onSaveSuccess,
            showToolbar = showToolbar,
            showImages = showImages,
            diaryId = diaryId,
            userId = userId
        )
    }
}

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

private fun onImagePickerResult(
    publishing: MutableState<Boolean>,
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    repository: DiaryRepository,
    context: Context,
    scope: CoroutineScope,
    isEdit: Boolean,
    editingDiaryId: String?,
    imageArchive: DiaryDraftImageArchive,
    editorText: MutableState<String>,
    draftIsEdit: Boolean,
    draftStore: DiaryDraftStore,
    draftSyncCoordinator: DiaryDraftSyncCoordinator,
    showCollectionPicker: MutableState<Boolean>,
    selectedCollectionIds: MutableState<Set<String>>,
    showAudienceSheet: MutableState<Boolean>,
    audience: MutableState<DiaryAudience>,
    genderFilter: MutableState<GenderFilter>,
    draft: MutableState<DiaryDraft?>,
    draftUpdatedAt: MutableState<Long?>,
    pendingAudience: MutableState<DiaryAudience>,
    pendingGenderFilter: MutableState<GenderFilter>,
    pendingCollectionIds: MutableState<Set<String>>,
    proRequest: MutableIntState,
    editorValue: MutableState<TextFieldValue>,
    result: ActivityResult
) {
    // A pick that returns while a publish is running is dropped, so the upload list cannot change
    // mid-publish.
    if (result.resultCode != Activity.RESULT_OK || publishing.value) return
    // This key has to match the one ImagePickerActivity uses to return its selection.
    val medias = result.data?.getParcelableArrayListExtra<LocalMedia>("extra_result_media")
    medias?.forEach { m ->
        runCatching {
            addUpload(
                uri = m.uri,
                uploads = uploads,
                repository = repository,
                context = context,
                scope = scope,
                isEdit = isEdit,
                editingDiaryId = editingDiaryId,
                imageArchive = imageArchive,
                editorText = { editorText.value },
                onChanged = {
                    saveDraft(
                        isEdit = draftIsEdit,
                        uploads = uploads,
                        draftStore = draftStore,
                        draftSyncCoordinator = draftSyncCoordinator,
                        draftAuthor = editingDiaryId,
                        editorValue = editorValue,
                        audience = audience,
                        publishing = publishing,
                        editorText = editorText,
                        genderFilter = genderFilter,
                        showCollectionPicker = showCollectionPicker,
                        selectedCollectionIds = selectedCollectionIds,
                        showAudienceSheet = showAudienceSheet,
                        draft = draft,
                        draftUpdatedAt = draftUpdatedAt,
                        pendingAudience = pendingAudience,
                        pendingGenderFilter = pendingGenderFilter,
                        pendingCollectionIds = pendingCollectionIds,
                        proRequest = proRequest,
                        syncToCloud = true
                    )
                },
                onLocalArchiveFailed = {
                    saveDraft(
                        isEdit = draftIsEdit,
                        uploads = uploads,
                        draftStore = draftStore,
                        draftSyncCoordinator = draftSyncCoordinator,
                        draftAuthor = editingDiaryId,
                        editorValue = editorValue,
                        audience = audience,
                        publishing = publishing,
                        editorText = editorText,
                        genderFilter = genderFilter,
                        showCollectionPicker = showCollectionPicker,
                        selectedCollectionIds = selectedCollectionIds,
                        showAudienceSheet = showAudienceSheet,
                        draft = draft,
                        draftUpdatedAt = draftUpdatedAt,
                        pendingAudience = pendingAudience,
                        pendingGenderFilter = pendingGenderFilter,
                        pendingCollectionIds = pendingCollectionIds,
                        proRequest = proRequest,
                        showToast = true
                    )
                }
            )
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "本机图片保存失败，请重新选择", Toast.LENGTH_LONG).show()
        }
    }
}

private fun onStoragePermissionResult(
    context: Context,
    imagePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    publishing: MutableState<Boolean>,
    maxImages: Int,
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    granted: Boolean
) {
    // This is checked again here because a publish may have started while the permission dialog
    // was open.
    if (publishing.value) return
    if (granted) {
        val intent = Intent(context, ImagePickerActivity::class.java).apply {
            // The picker receives the number of slots still free, for example maxImages 9 with 4
            // uploads gives 5.
            putExtra("extra_max_select", maxImages - uploads.size)
        }
        imagePickerLauncher.launch(intent)
    } else {
        Toast.makeText(context, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
    }
}

private fun checkAndOpenPicker(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    context: Context,
    imagePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    publishing: MutableState<Boolean>,
    maxImages: Int,
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    showImagePermissionDialog: MutableState<Boolean>
) {
    if (publishing.value) return
    // The keyboard is hidden and focus cleared before leaving the editor for the picker.
    keyboardController?.hide()
    focusManager.clearFocus()
    // On API 33 and above, image reads need READ_MEDIA_IMAGES; older versions use
    // READ_EXTERNAL_STORAGE.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        val intent = Intent(context, ImagePickerActivity::class.java).apply {
            putExtra("extra_max_select", maxImages - uploads.size)
        }
        imagePickerLauncher.launch(intent)
    } else {
        // The app's own dialog is shown first, and the system request is made from
        // launchImagePermissionRequest.
        showImagePermissionDialog.value = true
    }
}

private fun launchImagePermissionRequest(
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    publishing: MutableState<Boolean>
) {
    if (publishing.value) return
    // This must pick the same permission as checkAndOpenPicker, or the grant will not satisfy the
    // later check.
    val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    storagePermissionLauncher.launch(perm)
}

private fun onSaveClick(
    isEdit: Boolean,
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    draftSyncCoordinator: DiaryDraftSyncCoordinator,
    draftAuthor: String?,
    editorValue: MutableState<TextFieldValue>,
    editorText: MutableState<String>,
    audience: MutableState<DiaryAudience>,
    genderFilter: MutableState<GenderFilter>,
    publishing: MutableState<Boolean>,
    showCollectionPicker: MutableState<Boolean>,
    selectedCollectionIds: MutableState<Set<String>>,
    showAudienceSheet: MutableState<Boolean>,
    draft: MutableState<DiaryDraft?>,
    draftUpdatedAt: MutableState<Long?>,
    pendingAudience: MutableState<DiaryAudience>,
    pendingGenderFilter: MutableState<GenderFilter>,
    pendingCollectionIds: MutableState<Set<String>>,
    proRequest: MutableIntState,
    onDone: () -> Unit
) {
    if (publishing.value) return
    val saved = saveDraft(
        isEdit = isEdit,
        uploads = uploads,
        draftStore = draftStore,
        draftSyncCoordinator = draftSyncCoordinator,
        draftAuthor = draftAuthor,
        editorValue = editorValue,
        audience = audience,
        publishing = publishing,
        editorText = editorText,
        genderFilter = genderFilter,
        showCollectionPicker = showCollectionPicker,
        selectedCollectionIds = selectedCollectionIds,
        showAudienceSheet = showAudienceSheet,
        draft = draft,
        draftUpdatedAt = draftUpdatedAt,
        pendingAudience = pendingAudience,
        pendingGenderFilter = pendingGenderFilter,
        pendingCollectionIds = pendingCollectionIds,
        proRequest = proRequest
    )
    // The screen stays open when saveDraft reports that nothing was saved.
    if (saved) {
        onDone()
    }
}

private fun publishBlockReason(
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    isEdit: Boolean,
    showLoadingDefaultsDialog: MutableState<Boolean>,
    publishing: MutableState<Boolean>,
    editorText: MutableState<TextFieldValue>
): String? {
    // The checks run in priority order, so only the first reason that applies is shown. A null
    // result means publishing may go ahead.
    if (showLoadingDefaultsDialog.value) return "正在读取默认可见范围，请稍候"
    if (publishing.value) return "正在发布中，请稍候"
    if (uploads.any { it.isUploading }) return "图片仍在上传，请稍后发布"
    // Failed uploads block only when editing. A new diary can still be published with failed items
    // in the list.
    if (isEdit && uploads.any { it.error != null }) {
        return "图片上传失败，请点图片重试后再保存"
    }
    // Blank text is accepted as long as at least one image is attached.
    if (editorText.value.text.isBlank() && uploads.isEmpty()) return "请至少输入文字或上传一张图片"
    return null
}

private fun focusEditorAfterClose(
    textFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    showGenderPicker: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?
) {
    // The sheet flag is cleared first, and focus plus the keyboard are requested in a launched
    // coroutine rather than inline.
    showGenderPicker.value = false
    coroutineScope.launch {
        textFocusRequester.requestFocus()
        keyboardController?.show()
    }
}

private fun openGenderFilterPro(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    publishing: MutableState<Boolean>
) {
    if (publishing.value) return
    keyboardController?.hide()
    focusManager.clearFocus()
    // The entry source records which editor feature led to the membership screen.
    ProActivity.open(context, MembershipEntrySource.GENDER_FILTER)
}

private fun focusAudienceAfterClose(
    textFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    showAudienceSheet: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?
) {
    showAudienceSheet.value = false
    coroutineScope.launch {
        textFocusRequester.requestFocus()
        keyboardController?.show()
    }
}

private fun openCollectionsPro(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    publishing: MutableState<Boolean>
) {
    if (publishing.value) return
    keyboardController?.hide()
    focusManager.clearFocus()
    ProActivity.open(context, MembershipEntrySource.DIARY_EDITOR_COLLECTIONS)
}

private fun focusCollectionsAfterClose(
    textFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    showCollectionPicker: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?
) {
    showCollectionPicker.value = false
    coroutineScope.launch {
        textFocusRequester.requestFocus()
        keyboardController?.show()
    }
}

private fun String.asEditorValue(): TextFieldValue {
    // The caret is placed at the end of the text, with an empty selection.
    return TextFieldValue(text = this, selection = TextRange(length))
}

// Maps a drag offset on the three-column image grid to the cell under the dragged item's center.
private fun calculateDragTargetIndex(
    startIndex: Int,
    dragOffset: Offset,
    cellWidthPx: Float,
    spacingPx: Float,
    maxIndex: Int
): Int {
    // With no other cell to move to, or a zero cell width, the item stays where the drag started.
    if (maxIndex <= 0 || cellWidthPx <= 0f) return startIndex
    val stepPx = cellWidthPx + spacingPx
    if (stepPx <= 0f) return startIndex

    val startColumn = startIndex % 3
    val startRow = startIndex / 3
    val centerOffsetPx = cellWidthPx / 2f
    val targetX = startColumn * stepPx + centerOffsetPx + dragOffset.x
    // Worked example: cellWidthPx 100 and spacingPx 10 give a step of 110. Dragging index 4
    // (column 1, row 1) by (120, 0) puts the centre at x = 110 + 50 + 120 = 280 and y = 160, so
    // column 2, row 1, which is index 5.
    val targetY = startRow * stepPx + centerOffsetPx + dragOffset.y
    // Columns are clamped to 0..2 because the grid has three columns. Rows only get a lower bound
    // here; the final coerceIn against maxIndex caps the result.
    val targetColumn = (targetX / stepPx).toInt().coerceIn(0, 2)
    val targetRow = (targetY / stepPx).toInt().coerceAtLeast(0)
    return (targetRow * 3 + targetColumn).coerceIn(0, maxIndex)
}

// Returns the upload shown in a grid cell while an item is dragged from startIndex to targetIndex;
// null marks the cell the dragged item will occupy.
fun mapUploadIndexForGridCell(gridCellIndex: Int, startIndex: Int, targetIndex: Int): Int? {
    // Worked example: with start 1 and target 3, cells 1 and 2 show uploads 2 and 3, and cell 3 is
    // left empty for the dragged item. With start 3 and target 1, cell 1 is empty and cells 2 and
    // 3 show uploads 1 and 2.
    if (gridCellIndex == targetIndex && targetIndex != startIndex) return null
    return when {
        startIndex < targetIndex && gridCellIndex in startIndex until targetIndex -> gridCellIndex + 1
        startIndex > targetIndex && gridCellIndex in (targetIndex + 1)..startIndex -> gridCellIndex - 1
        else -> gridCellIndex
    }
}

fun <T> MutableList<T>.move(from: Int, to: Int) {
    if (from == to || from !in indices || to !in indices) return
    // After removeAt, `to` still lies in 0..size, so the add is valid and the element ends at
    // index `to`. This matches the preview from mapUploadIndexForGridCell. Out-of-range indices
    // are ignored without any error.
    add(to, removeAt(from))
}
