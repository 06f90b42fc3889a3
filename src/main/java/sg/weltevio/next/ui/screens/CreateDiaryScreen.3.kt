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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.ImagePickerActivity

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
