package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.ui.theme.Primary

private class PublishButtonContent(
    private val isAppDark: Boolean,
    private val currentPrimaryColor: Color,
    private val context: Context,
    private val haptic: HapticFeedback,
    private val isEditMode: Boolean,
    private val audience: androidx.compose.runtime.MutableState<DiaryAudience>,
    private val draftStore: DiaryDraftStore,
    private val draftSync: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val authRepository: AuthRepository,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isPro: Boolean,
    private val socialEnabled: State<Boolean>,
    private val diaryRepository: DiaryRepository,
    private val onSaveSuccess: (String) -> Unit,
    private val publishBlockedReason: State<String?>,
    private val showEditConfirmDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    private val hasUnsavedUserEdits: androidx.compose.runtime.MutableState<Boolean>,
    private val hasRestoredLocalDraft: androidx.compose.runtime.MutableState<Boolean>,
    private val isPublishing: androidx.compose.runtime.MutableState<Boolean>,
    private val localDraftClientId: androidx.compose.runtime.MutableState<String?>,
    private val content: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    private val genderFilter: androidx.compose.runtime.MutableState<GenderFilter?>,
    private val selectedCollectionOids: androidx.compose.runtime.MutableState<Set<String>>,
    private val localSaveFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val lastSavedPayload: androidx.compose.runtime.MutableState<DiaryDraft?>,
    private val lastSavedVersion: androidx.compose.runtime.MutableState<Long>,
    private val cloudSyncStatus: androidx.compose.runtime.MutableState<String?>,
    private val cloudDraftOid: androidx.compose.runtime.MutableState<String?>,
    private val cloudDraftCount: MutableIntState,
    private val composerGeneration: MutableLongState,
    private val showSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val showGenderFilterSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val showCollectionSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val draggingUploadIndex: androidx.compose.runtime.MutableState<Int?>,
    private val draggingUploadStartIndex: androidx.compose.runtime.MutableState<Int?>,
    private val draggingUploadTargetIndex: androidx.compose.runtime.MutableState<Int?>,
    private val draggingOffset: androidx.compose.runtime.MutableState<Offset>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val audienceTouched: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
                            // Dark theme with the default Primary uses a fixed dark gray fill; a
                            // custom primary color or light theme uses the theme's primary color.
                            val defaultBgColor = if (isAppDark && currentPrimaryColor == Primary) {
                                Color(0xFF424242)
                            } else {
                                MaterialTheme.colorScheme.primary
                            }

                            Button(
                                onClick = {
                                    val blockedReason = publishBlockedReason.value
                                    if (blockedReason != null) {
                                        // A blocked publish only shows the reason and returns
                                        // before haptics, so no feedback, save or state change
                                        // happens.
                                        Toast.makeText(context, blockedReason, Toast.LENGTH_SHORT).show()
                                        return@Button
                                    }
                                    if (ThemeStore.hapticEnabled.value) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    if (isEditMode) {
                                        // In edit mode the tap only opens the confirm dialog;
                                        // nothing is saved or published from this handler.
                                        showEditConfirmDialog.value = true
                                    } else {
                                        // The draft is saved first so the stored copy matches the
                                        // editor; if saving fails, publishing does not start.
                                        if (!saveDraft(
                                                isEditMode,
                                                imageUploads,
                                                draftStore,
                                                draftSync,
                                                ownerId,
                                                hasUnsavedUserEdits,
                                                hasRestoredLocalDraft,
                                                isPublishing,
                                                localDraftClientId,
                                                content,
                                                audience,
                                                genderFilter,
                                                selectedCollectionOids,
                                                localSaveFailed,
                                                lastSavedPayload,
                                                lastSavedVersion,
                                                cloudSyncStatus,
                                                cloudDraftOid,
                                                cloudDraftCount
                                            )
                                        ) {
                                            return@Button
                                        }
                                        // Without a client id there is no stored draft to publish,
                                        // so the tap ends quietly.
                                        val clientId = localDraftClientId.value ?: run {
                                            return@Button
                                        }
                                        // The stored draft must still be the one just saved from this screen.
                                        val localDraft = draftStore.getDraft(clientId)
                                        // Both the version and the payload must match what this
                                        // screen last saved. A missing stored draft gives a null
                                        // version, which never equals the Long, so it is treated
                                        // as changed elsewhere.
                                        val hasConfirmedLatestContent = localDraft?.localVersion ==
                                            lastSavedVersion.value &&
                                            localDraft?.draft == lastSavedPayload.value
                                        if (!hasConfirmedLatestContent) {
                                            Toast.makeText(context, "草稿已在其他页面更新，请重新打开后发布", Toast.LENGTH_LONG).show()
                                            return@Button
                                        }
                                        // The composer generation is captured at tap time, so
                                        // edits made while publishing do not change the version
                                        // sent with the request.
                                        val submittedVersion = composerGeneration.longValue
                                        // The audience is snapshotted now; changes made while the
                                        // coroutine waits for uploads are not applied.
                                        val audienceSnapshot = audience.value
                                        // Text equal to the placeholder phrase, ignoring
                                        // surrounding whitespace, is published as empty content.
                                        val isPlaceholderText = content.value.text.trim() == "如果可以的话"
                                        // All sheets are closed and drag state is reset before
                                        // publishing, so no sheet or image drag stays active while
                                        // the publish runs.
                                        showSheet.value = false
                                        showGenderFilterSheet.value = false
                                        showCollectionSheet.value = false
                                        draggingUploadIndex.value = null
                                        draggingUploadStartIndex.value = null
                                        draggingUploadTargetIndex.value = null
                                        draggingOffset.value = Offset.Zero
                                        isLoading.value = true
                                        isPublishing.value = true
                                        scope.launch {
                                            try {
                                                val publishClientId = clientId
                                                val publishDraft = localDraft
                                                // Publishing waits until the draft's images finish
                                                // uploading. If any did not upload, the draft is
                                                // flagged as failed and nothing is sent; the finally
                                                // block still clears the loading flags.
                                                val waitResult = draftSync.waitForDraftImageUploads(ownerId, publishClientId)
                                                if (!waitResult.allUploaded) {
                                                    localSaveFailed.value = true
                                                    return@launch
                                                }
                                                val cleanupImages = waitResult.images
                                                // Each media item is replaced by its uploaded
                                                // version when an upload's originalControlNum
                                                // matches its controlNum, keeping the item's fields.
                                                // Example: media with controlNum 3 and an upload
                                                // with originalControlNum 3 becomes that upload's
                                                // saved media; items without a match stay as they
                                                // are.
                                                val mediaList = publishDraft?.mediaList?.map { media ->
                                                    cleanupImages.firstOrNull { it.originalControlNum == media.controlNum }
                                                        ?.toSavedMedia(media.fields)
                                                        ?: media
                                                }.orEmpty()
                                                // A cover with an uploaded match uses that upload.
                                                // With no cover, or a cover without a match, the
                                                // first image in mediaList is used, or null if there
                                                // is none.
                                                val coverImage = publishDraft?.coverImage?.let { cover ->
                                                    cleanupImages.firstOrNull { it.originalControlNum == cover.controlNum }
                                                        ?.toSavedMedia(cover.fields)
                                                } ?: mediaList.firstOrNull { it.isImage }
                                                // The snapshotted audience is resolved against Pro
                                                // status and the current social setting before it is
                                                // sent.
                                                val resolvedAudience = audienceSnapshot.orCommunityFallback(isPro, socialEnabled.value)
                                                val newDiary = Diary(
                                                    content = if (isPlaceholderText) {
                                                    ""
                                                } else {
                                                    publishDraft?.content.orEmpty()
                                                },
                                                    audience = resolvedAudience,
                                                    genderFilter = genderFilter.value,
                                                    collectionOids = selectedCollectionOids.value.toList(),
                                                    mediaList = mediaList,
                                                    coverImage = coverImage
                                                )
                                                // The emptiness check runs on the final diary, after
                                                // placeholder removal and media resolution, so a
                                                // draft holding only the placeholder and no images
                                                // is rejected here.
                                                if (newDiary.hasPublishableContent().not()) {
                                                    Toast.makeText(context, "请填写内容或添加图片后再发布", Toast.LENGTH_SHORT).show()
                                                    return@launch
                                                }
                                                // On failure, the sync status and failure flag are
                                                // set and a toast is shown. The draft and its
                                                // saved-state tracking are left as they were, so the
                                                // user can try again.
                                                val result = diaryRepository.publishDiary(
                                                    ownerId = ownerId,
                                                    clientId = publishClientId,
                                                    request = newDiary,
                                                    submittedVersion = submittedVersion,
                                                    sourceImages = cleanupImages
                                                )
                                                    .getOrElse { error ->
                                                        cloudSyncStatus.value = error.toPublishSyncMessage(context)
                                                        // Set before the toast so the failed state is
                                                        // recorded even if the message is dismissed.
                                                        localSaveFailed.value = true
                                                        Toast.makeText(context, error.toPublishFailureMessage(context), Toast.LENGTH_SHORT).show()
                                                        return@launch
                                                    }
                                                // After success the saved-state tracking is cleared:
                                                // payload null and version 0 mark that nothing from
                                                // this screen is pending.
                                                hasUnsavedUserEdits.value = false
                                                // The draft count is recomputed from the store
                                                // instead of decremented, so it reflects whatever
                                                // drafts remain for this owner.
                                                cloudDraftCount.intValue = draftStore.listDrafts(ownerId).size
                                                cloudDraftOid.value = null
                                                cloudSyncStatus.value = null
                                                localSaveFailed.value = false
                                                lastSavedPayload.value = null
                                                lastSavedVersion.value = 0L
                                                // The onboarding post is recorded before
                                                // onSaveSuccess hands control to the caller.
                                                authRepository.recordOnboardingPost(isEditMode, ownerId, newDiary)
                                                onSaveSuccess(result.oid)
                                                isLoading.value = false
                                            } finally {
                                                // Runs on every exit path, including the early
                                                // returns for failed uploads, empty content and
                                                // publish errors.
                                                isLoading.value = false
                                                isPublishing.value = false
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.padding(end = 8.dp).heightIn(min = 36.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(containerColor = defaultBgColor)
                            ) { PublishButtonLabel(isEditMode, isLoading) }
    }

    private companion object {
        fun AuthRepository.recordOnboardingPost(
            isEditMode: Boolean,
            userId: String,
            diary: Diary,
        ) {
            // Only new posts by a non-blank user are recorded; edits are skipped.
            if (isEditMode || userId.isBlank()) return
            // Without a cached current user nothing is recorded.
            val currentUserId = cachedCurrentUser?.oid ?: return
            // A diary owned by someone else is skipped; a blank owner is filled in with userId so
            // the recorded copy always carries an owner.
            val recordedDiary = diary.takeIf { it.ownerOid.isBlank() || it.ownerOid == userId }
                ?.copy(ownerOid = userId)
                ?: return
            // The record is written only when the cached user is the same user the post was made
            // for.
            if (currentUserId == userId) {
                OnboardingStore.recordSaved(userId, recordedDiary)
            }
        }
    }
}
