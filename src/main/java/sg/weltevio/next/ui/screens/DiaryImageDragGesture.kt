/*
 * Lets the user long-press an image tile in the diary editor grid, drag it to another position,
 * and then saves the new order to the draft. The function writes the tile's dragging index, start
 * index, target index and drag offset into state it shares with the caller. onDragStart sets all
 * three indices to the tile's index. onDrag adds each pointer delta to the offset and works out
 * the target again. onDragEnd and onDragCancel reset this state. Only a drag that finishes on a
 * different cell reorders imageUploads and passes the editor's current fields to saveDraft.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.TextFieldValue
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter

/**
 * index is the tile's position when this gesture detector is installed. itemSizePx, gridSpacingPx
 * and imageUploads.lastIndex are passed to calculateDragTargetIndex as the cell size, the gap and
 * the highest allowed target. Most of the other MutableState parameters are not read here and only
 * go on to saveDraft.
 */
internal suspend fun PointerInputScope.detectDiaryImageDrag(
        isPublishing: MutableState<Boolean>,
        index: Int,
        draggingUploadIndex: MutableState<Int?>,
        draggingUploadStartIndex: MutableState<Int?>,
        draggingUploadTargetIndex: MutableState<Int?>,
        draggingOffset: MutableState<Offset>,
        imageUploads: SnapshotStateList<DiaryImageUploadItem>,
        isEditMode: Boolean,
        draftStore: DiaryDraftStore,
        draftSync: DiaryDraftSyncCoordinator,
        ownerId: String,
        hasUnsavedUserEdits: MutableState<Boolean>,
        hasRestoredLocalDraft: MutableState<Boolean>,
        localDraftClientId: MutableState<String?>,
        content: MutableState<TextFieldValue>,
        audience: MutableState<DiaryAudience>,
        genderFilter: MutableState<GenderFilter>,
        selectedCollectionOids: MutableState<Set<String>>,
        localSaveFailed: MutableState<Boolean>,
        lastSavedPayload: MutableState<DiaryDraft?>,
        lastSavedVersion: MutableState<Long?>,
        cloudSyncStatus: MutableState<String?>,
        cloudDraftOid: MutableState<String?>,
        cloudDraftCount: MutableIntState,
        itemSizePx: Float,
        gridSpacingPx: Float
) {
    // This check runs once, when the pointer-input block starts, so a tile gets no drag detector
    // while publishing is under way. onDragEnd checks isPublishing again because publishing can
    // begin during a drag that is already running.
    if (isPublishing.value) return
    // Reporting starts only after a long press, so taps and quick swipes on a tile never change
    // the indices. onDrag returns early when the start index is null, so no offset builds up
    // unless onDragStart has run.
    detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingUploadIndex.value = index
                draggingUploadStartIndex.value = index
                draggingUploadTargetIndex.value = index
                draggingOffset.value = Offset.Zero
            },
            onDragEnd = {
                val start = draggingUploadStartIndex.value
                val end = draggingUploadTargetIndex.value

                // Clear the drag state before reordering
                draggingUploadIndex.value = null
                draggingUploadStartIndex.value = null
                draggingUploadTargetIndex.value = null
                draggingOffset.value = Offset.Zero

                if (!isPublishing.value && start != null && end != null && start != end) {
                    // start and end were copied into locals before the shared state was set back
                    // to null, so these values still hold the gesture's result. For example, a
                    // drag from cell 0 whose last computed target is 2 moves the item from 0 to 2
                    // and then saves once.
                    imageUploads.move(start, end)

                    // Inside this branch start != end always holds, so contentChanged is always true.
                    // A drop back on the starting cell saves nothing.
                    saveDraft(
                            isEditMode = isEditMode,
                            imageUploads = imageUploads,
                            draftStore = draftStore,
                            draftSync = draftSync,
                            ownerId = ownerId,
                            hasUnsavedUserEdits = hasUnsavedUserEdits,
                            hasRestoredLocalDraft = hasRestoredLocalDraft,
                            isPublishing = isPublishing,
                            localDraftClientId = localDraftClientId,
                            content = content,
                            audience = audience,
                            genderFilter = genderFilter,
                            selectedCollectionOids = selectedCollectionOids,
                            localSaveFailed = localSaveFailed,
                            lastSavedPayload = lastSavedPayload,
                            lastSavedVersion = lastSavedVersion,
                            cloudSyncStatus = cloudSyncStatus,
                            cloudDraftOid = cloudDraftOid,
                            cloudDraftCount = cloudDraftCount,
                            contentChanged = start != end
                    )
                }
            },
            onDragCancel = {
                draggingUploadIndex.value = null
                draggingUploadStartIndex.value = null
                draggingUploadTargetIndex.value = null
                draggingOffset.value = Offset.Zero
            },
            onDrag = { _, dragAmount ->
                val startIndex = draggingUploadStartIndex.value ?: return@detectDragGesturesAfterLongPress
                draggingOffset.value += Offset(dragAmount.x, dragAmount.y)
                draggingUploadTargetIndex.value = calculateDragTargetIndex(
                        startIndex = startIndex,
                        dragOffset = draggingOffset.value,
                        itemSizePx = itemSizePx,
                        gridSpacingPx = gridSpacingPx,
                        maxIndex = imageUploads.lastIndex
                )
            }
    )
}
