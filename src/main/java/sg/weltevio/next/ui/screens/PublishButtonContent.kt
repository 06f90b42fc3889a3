/*
 * Draws the composer's publish button and runs the publish flow when it is tapped, alongside a
 * helper that records a published diary in the onboarding store. PublishButtonContent holds
 * references to the composer's shared Compose state and stores, and the click handler reads and
 * writes them directly. For a new diary the tap goes through a fixed order: the blocked-reason
 * check, saveDraft, a check that the stored draft matches what was just saved, resetting sheets
 * and drag state, then finishPublish in a coroutine whose finally block clears the loading flags.
 * In edit mode the tap only raises the confirmation dialog. recordOnboardingPost filters by edit
 * mode, owner and cached signed-in user before calling OnboardingStore.recordSaved.
 */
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

internal class PublishButtonContent(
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
    private val genderFilter: androidx.compose.runtime.MutableState<GenderFilter>,
    private val selectedCollectionOids: androidx.compose.runtime.MutableState<Set<String>>,
    private val localSaveFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val lastSavedPayload: androidx.compose.runtime.MutableState<DiaryDraft?>,
    private val lastSavedVersion: androidx.compose.runtime.MutableState<Long?>,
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
    // Composes a single Button, and invoke runs again on each recomposition, so defaultBgColor is
    // recomputed from the current theme every time.
    @Composable
    override fun invoke(rowScope: RowScope) {
                            // In dark mode with the app's default Primary still selected, the
                            // button uses a fixed dark grey instead of the theme primary. Light
                            // mode or any other primary falls back to MaterialTheme's primary; for
                            // example, dark mode plus a user-picked color gives
                            // colorScheme.primary.
                            val defaultBgColor = if (isAppDark && currentPrimaryColor == Primary) {
                                Color(0xFF424242)
                            } else {
                                MaterialTheme.colorScheme.primary
                            }

                            // The button has no enabled flag, so every guard sits inside onClick
                            // and runs on each tap.
                            Button(
                                onClick = {
                                    val blockedReason = publishBlockedReason.value
                                    if (blockedReason != null) {
                                        // A non-null reason ends the tap before any haptic
                                        // feedback, saving or publishing, and the reason string
                                        // itself is what the user sees.
                                        Toast.makeText(context, blockedReason, Toast.LENGTH_SHORT).show()
                                        return@Button
                                    }
                                    if (ThemeStore.hapticEnabled.value) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    if (isEditMode) {
                                        // Edit mode only opens the confirmation dialog, and the
                                        // save and publish steps below run solely for new diaries.
                                        showEditConfirmDialog.value = true
                                    } else {
                                        // saveDraft receives the whole composer state. A false
                                        // result ends the tap with no sheets reset and no
                                        // coroutine started, leaving isLoading and isPublishing as
                                        // saveDraft left them.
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
                                        // Without a client id there is no stored draft to check or
                                        // publish, so the tap ends with no message.
                                        val clientId = localDraftClientId.value ?: run {
                                            return@Button
                                        }
                                        // The stored draft must still be the one just saved from this screen.
                                        val localDraft = draftStore.getDraft(clientId)
                                        // Both the store's localVersion and its draft payload must
                                        // equal lastSavedVersion and lastSavedPayload. For
                                        // example, if this screen last recorded version 5 but the
                                        // store now holds version 6, the check fails, a long toast
                                        // is shown and nothing is published. A matching version
                                        // with a different payload fails the same way.
                                        val hasConfirmedLatestContent = localDraft?.localVersion ==
                                            lastSavedVersion.value &&
                                            localDraft?.draft == lastSavedPayload.value
                                        if (!hasConfirmedLatestContent) {
                                            Toast.makeText(context, "草稿已在其他页面更新，请重新打开后发布", Toast.LENGTH_LONG).show()
                                            return@Button
                                        }
                                        // The generation and audience are read into locals before
                                        // launching, so finishPublish receives the values as of
                                        // the tap even if the composer changes them while the
                                        // coroutine runs.
                                        val submittedVersion = composerGeneration.longValue
                                        val audienceSnapshot = audience.value
                                        // Text equal to the unlock phrase, ignoring surrounding
                                        // whitespace, unlocks express mode once published.
                                        val isPlaceholderText = content.value.text.trim() == "如果可以的话"
                                        // Open sheets are dismissed and any image-upload drag is
                                        // cancelled, with the offset set back to zero. These
                                        // writes happen synchronously, before the coroutine
                                        // starts, so no sheet or half-finished reorder remains
                                        // over the composer while publishing.
                                        showSheet.value = false
                                        showGenderFilterSheet.value = false
                                        showCollectionSheet.value = false
                                        draggingUploadIndex.value = null
                                        draggingUploadStartIndex.value = null
                                        draggingUploadTargetIndex.value = null
                                        draggingOffset.value = Offset.Zero
                                        // Both flags are set before launch, so the button label,
                                        // which reads isLoading, shows the loading state as soon
                                        // as the click handler returns.
                                        isLoading.value = true
                                        isPublishing.value = true
                                        // launch returns at once, so onClick finishes while
                                        // finishPublish runs in scope. If that scope is cancelled,
                                        // the finally block still resets the flags.
                                        scope.launch {
                                            try {
                                                // The draft saved above is published as stored;
                                                // finishPublish resets the composer and reports
                                                // the result.
                                                finishPublish(
                                                    draftSync = draftSync,
                                                    ownerId = ownerId,
                                                    publishingClientId = clientId,
                                                    savedForPublish = localDraft,
                                                    shouldUnlockExpressMode = isPlaceholderText,
                                                    scope = scope,
                                                    publishingAudience = audienceSnapshot,
                                                    context = context,
                                                    publishingGeneration = submittedVersion,
                                                    onSaveSuccess = onSaveSuccess,
                                                    authRepository = authRepository,
                                                    isEditMode = isEditMode,
                                                    publishingUserOid = ownerId,
                                                    localDraftClientId = localDraftClientId,
                                                    composerGeneration = composerGeneration,
                                                    isPro = isPro,
                                                    diaryRepository = diaryRepository,
                                                    imageUploads = imageUploads,
                                                    draftStore = draftStore,
                                                    hasUnsavedUserEdits = hasUnsavedUserEdits,
                                                    audienceTouched = audienceTouched,
                                                    content = content,
                                                    socialEnabled = socialEnabled,
                                                    audience = audience,
                                                    genderFilter = genderFilter,
                                                    selectedCollectionOids = selectedCollectionOids,
                                                    lastSavedPayload = lastSavedPayload,
                                                    lastSavedVersion = lastSavedVersion,
                                                    cloudDraftOid = cloudDraftOid,
                                                    cloudSyncStatus = cloudSyncStatus,
                                                    localSaveFailed = localSaveFailed,
                                                    cloudDraftCount = cloudDraftCount,
                                                    isPublishing = isPublishing,
                                                    isLoading = isLoading
                                                )
                                            } finally {
                                                // Runs on every exit path, including a failed or
                                                // cancelled publish.
                                                isLoading.value = false
                                                // finishPublish is also handed isPublishing and
                                                // isLoading, but whatever it does with them, the
                                                // finally block leaves both false once it returns or
                                                // throws.
                                                isPublishing.value = false
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.padding(end = 8.dp).heightIn(min = 36.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(containerColor = defaultBgColor)
                            ) { CreateDiaryEditorButtonLabel(isEditMode, isLoading) }
    }
}

/**
 * Records the first post of a user in the onboarding ledger, so the first-run tour can follow it.
 */
internal fun recordOnboardingPost(
    isEditMode: Boolean,
    publishingUserOid: String,
    authRepository: AuthRepository,
    diary: Diary,
) {
    // Edits are never recorded, and neither is a publish with a blank publishing user id.
    if (isEditMode || publishingUserOid.isBlank()) return
    // With no cached current user, nothing is recorded.
    val currentUserId = authRepository.getCachedCurrentUser()?.oid ?: return
    // A diary owned by someone else is skipped; a blank owner is filled in with publishingUserOid
    // so the recorded copy always carries an owner.
    val recordedDiary = diary.takeIf { it.ownerOid.isBlank() || it.ownerOid == publishingUserOid }
        ?.copy(ownerOid = publishingUserOid)
        ?: return
    // Recording also requires the cached signed-in user to be the publisher. For example,
    // publishingUserOid "a" with a cached oid "b" records nothing, while "a" on both sides records
    // the diary with ownerOid "a".
    if (currentUserId == publishingUserOid) {
        // recordSaved receives the publishing user id together with the copy whose ownerOid is set
        // to that same id.
        OnboardingStore.recordSaved(publishingUserOid, recordedDiary)
    }
}
