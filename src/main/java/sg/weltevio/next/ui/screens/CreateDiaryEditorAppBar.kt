/*
 * Builds the diary editor's centred top bar, with an empty title, a save-draft control in the
 * navigation slot and a publish control in the actions slot, over the given surface colour. The
 * function keeps no state of its own. Each holder, service and callback comes from the caller and
 * goes unchanged to the two controls. Both controls get the same instances for audience, draft
 * content, uploads, save status and cloud draft fields, so a write by one is seen by the other and
 * by the rest of the editor. The file-level opt-in covers Material 3 APIs marked experimental, so
 * no call needs its own annotation.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter

/**
 * Forwards its arguments and never reads or writes any holder's value itself. The caller must pass
 * the same state objects the editor body uses, or saving and publishing would act on a separate
 * copy. Only the save control gets onNavigateBack and uiContentColor. Only the publish control
 * gets the services, the dialog and sheet flags, composerGeneration, the drag-reorder state,
 * isLoading and audienceTouched. surfaceColor only sets the bar's container colour.
 */
@Composable
internal fun CreateDiaryEditorAppBar(
    surfaceColor: Color,
    isEditMode: Boolean,
    audience: MutableState<DiaryAudience>,
    draftStore: DiaryDraftStore,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    onNavigateBack: () -> Unit,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    hasUnsavedUserEdits: MutableState<Boolean>,
    hasRestoredLocalDraft: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
    localDraftClientId: MutableState<String?>,
    content: MutableState<TextFieldValue>,
    genderFilter: MutableState<GenderFilter>,
    selectedCollectionOids: MutableState<Set<String>>,
    localSaveFailed: MutableState<Boolean>,
    lastSavedPayload: MutableState<DiaryDraft?>,
    lastSavedVersion: MutableState<Long?>,
    cloudSyncStatus: MutableState<String?>,
    cloudDraftOid: MutableState<String?>,
    cloudDraftCount: MutableIntState,
    uiContentColor: Color,
    isAppDark: Boolean,
    currentPrimaryColor: Color,
    context: Context,
    haptic: HapticFeedback,
    authRepository: AuthRepository,
    scope: CoroutineScope,
    isPro: Boolean,
    socialEnabled: State<Boolean>,
    diaryRepository: DiaryRepository,
    onSaveSuccess: (String) -> Unit,
    publishBlockedReason: State<String?>,
    showEditConfirmDialog: MutableState<Boolean>,
    composerGeneration: MutableLongState,
    showSheet: MutableState<Boolean>,
    showGenderFilterSheet: MutableState<Boolean>,
    showCollectionSheet: MutableState<Boolean>,
    draggingUploadIndex: MutableState<Int?>,
    draggingUploadStartIndex: MutableState<Int?>,
    draggingUploadTargetIndex: MutableState<Int?>,
    draggingOffset: MutableState<Offset>,
    isLoading: MutableState<Boolean>,
    audienceTouched: MutableState<Boolean>,
) {
    // SaveDraftButton and PublishButtonContent each return content that is called at once. The
    // navigation slot calls it with no argument. The actions slot passes this, the RowScope that
    // Material 3 gives that slot, so the publish content can use row-scoped layout. A new
    // parameter must be added to whichever factory needs it and threaded through here.
    CenterAlignedTopAppBar(
        title = { },
        navigationIcon = {
            SaveDraftButton(
                isEditMode = isEditMode,
                audience = audience,
                draftStore = draftStore,
                draftSync = draftSync,
                ownerId = ownerId,
                onNavigateBack = onNavigateBack,
                imageUploads = imageUploads,
                hasUnsavedUserEdits = hasUnsavedUserEdits,
                hasRestoredLocalDraft = hasRestoredLocalDraft,
                isPublishing = isPublishing,
                localDraftClientId = localDraftClientId,
                content = content,
                genderFilter = genderFilter,
                selectedCollectionOids = selectedCollectionOids,
                localSaveFailed = localSaveFailed,
                lastSavedPayload = lastSavedPayload,
                lastSavedVersion = lastSavedVersion,
                cloudSyncStatus = cloudSyncStatus,
                cloudDraftOid = cloudDraftOid,
                cloudDraftCount = cloudDraftCount,
                uiContentColor = uiContentColor
            )()
        },
        actions = {
            PublishButtonContent(
                isAppDark = isAppDark,
                currentPrimaryColor = currentPrimaryColor,
                context = context,
                haptic = haptic,
                isEditMode = isEditMode,
                audience = audience,
                draftStore = draftStore,
                draftSync = draftSync,
                ownerId = ownerId,
                authRepository = authRepository,
                scope = scope,
                isPro = isPro,
                socialEnabled = socialEnabled,
                diaryRepository = diaryRepository,
                onSaveSuccess = onSaveSuccess,
                publishBlockedReason = publishBlockedReason,
                showEditConfirmDialog = showEditConfirmDialog,
                imageUploads = imageUploads,
                hasUnsavedUserEdits = hasUnsavedUserEdits,
                hasRestoredLocalDraft = hasRestoredLocalDraft,
                isPublishing = isPublishing,
                localDraftClientId = localDraftClientId,
                content = content,
                genderFilter = genderFilter,
                selectedCollectionOids = selectedCollectionOids,
                localSaveFailed = localSaveFailed,
                lastSavedPayload = lastSavedPayload,
                lastSavedVersion = lastSavedVersion,
                cloudSyncStatus = cloudSyncStatus,
                cloudDraftOid = cloudDraftOid,
                cloudDraftCount = cloudDraftCount,
                composerGeneration = composerGeneration,
                showSheet = showSheet,
                showGenderFilterSheet = showGenderFilterSheet,
                showCollectionSheet = showCollectionSheet,
                draggingUploadIndex = draggingUploadIndex,
                draggingUploadStartIndex = draggingUploadStartIndex,
                draggingUploadTargetIndex = draggingUploadTargetIndex,
                draggingOffset = draggingOffset,
                isLoading = isLoading,
                audienceTouched = audienceTouched
            )(this)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = surfaceColor
        )
    )
}
