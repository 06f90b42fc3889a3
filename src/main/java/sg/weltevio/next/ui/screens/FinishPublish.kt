/*
 * Finishes a diary publish by asking draftSync to publish the saved local version, then acting on
 * the returned Result. On success it may unlock express mode locally and on the account, records
 * onboarding, shows a toast, resets the composer if it still holds the same draft, clears the busy
 * flags and calls onSaveSuccess. On failure it still records onboarding and resets when the diary
 * went out but cleanup failed, marks an unknown outcome, clears the flags and shows a dialog.
 * Editor state arrives as Compose state holders that this function writes in place.
 */
package sg.weltevio.next.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryPublicationOutcomeUnknownException
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.PublishedDiaryCleanupException
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter

/** 发布完成处理 */
internal suspend fun finishPublish(
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    publishingClientId: String,
    savedForPublish: LocalDiaryDraft?,
    shouldUnlockExpressMode: Boolean,
    scope: CoroutineScope,
    publishingAudience: DiaryAudience,
    context: Context,
    publishingGeneration: Long,
    onSaveSuccess: (String) -> Unit,
    authRepository: AuthRepository,
    isEditMode: Boolean,
    publishingUserOid: String,
    localDraftClientId: MutableState<String?>,
    composerGeneration: MutableLongState,
    isPro: Boolean,
    diaryRepository: DiaryRepository,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    hasUnsavedUserEdits: MutableState<Boolean>,
    audienceTouched: MutableState<Boolean>,
    content: MutableState<TextFieldValue>,
    socialEnabled: State<Boolean>,
    audience: MutableState<DiaryAudience>,
    genderFilter: MutableState<GenderFilter>,
    selectedCollectionOids: MutableState<Set<String>>,
    lastSavedPayload: MutableState<DiaryDraft?>,
    lastSavedVersion: MutableState<Long?>,
    cloudDraftOid: MutableState<String?>,
    cloudSyncStatus: MutableState<String?>,
    localSaveFailed: MutableState<Boolean>,
    cloudDraftCount: MutableIntState,
    isPublishing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // savedForPublish?.localVersion is null when no local copy was saved, so the coordinator is
    // then given null as the version; the call suspends until a Result comes back.
    val publishResult = draftSync.publish(
        ownerId,
        publishingClientId,
        savedForPublish?.localVersion
    )
    if (publishResult.isSuccess) {
        if (shouldUnlockExpressMode) {
            // The local store is unlocked at once, while the server update runs in its own
            // coroutine on scope and is not awaited here.
            HomeModeStore.unlockExpressMode()
            scope.launch { unlockExpressModePost(authRepository) }
        }
        val publishedDiary = publishResult.getOrNull()
        // The ?.let skips onboarding recording when the success value is null.
        publishedDiary?.let { diary ->
            recordOnboardingPost(
                isEditMode = isEditMode,
                publishingUserOid = publishingUserOid,
                authRepository = authRepository,
                diary = diary
            )
        }
        // Audiences with allowEcho get a longer toast saying matching is under way and to check
        // home later; other audiences get only the plain success message.
        val hint = if (publishingAudience.allowEcho) {
            "动态发布成功！\n正在寻找同频，可以稍后回首页查看"
        } else {
            "动态发布成功！"
        }
        Toast.makeText(context, hint, Toast.LENGTH_SHORT).show()

        // Only reset if the editor still shows the draft that was just published
        if (localDraftClientId.value == publishingClientId &&
            composerGeneration.longValue == publishingGeneration
        ) {
            // resetComposer gets the same state holders, so the editor is cleared in place rather
            // than replaced.
            resetComposer(
                isPro = isPro,
                diaryRepository = diaryRepository,
                imageUploads = imageUploads,
                draftStore = draftStore,
                composerGeneration = composerGeneration,
                hasUnsavedUserEdits = hasUnsavedUserEdits,
                audienceTouched = audienceTouched,
                content = content,
                socialEnabled = socialEnabled,
                audience = audience,
                genderFilter = genderFilter,
                selectedCollectionOids = selectedCollectionOids,
                localDraftClientId = localDraftClientId,
                lastSavedPayload = lastSavedPayload,
                lastSavedVersion = lastSavedVersion,
                cloudDraftOid = cloudDraftOid,
                cloudSyncStatus = cloudSyncStatus,
                localSaveFailed = localSaveFailed,
                cloudDraftCount = cloudDraftCount
            )
        }
        // Both busy flags drop after any reset and before onSaveSuccess runs with the published
        // client id.
        isPublishing.value = false
        isLoading.value = false
        onSaveSuccess(publishingClientId)
    } else {
        // A PublishedDiaryCleanupException carries the diary that did get published, so onboarding
        // is recorded from it even though the Result is a failure.
        val cleanupException = publishResult.exceptionOrNull() as? PublishedDiaryCleanupException
        (publishResult.exceptionOrNull() as? PublishedDiaryCleanupException)?.diary?.let { diary ->
            recordOnboardingPost(
                isEditMode = isEditMode,
                publishingUserOid = publishingUserOid,
                authRepository = authRepository,
                diary = diary
            )
        }
        // The diary exists remotely, so the composer is reset when the editor's client id still
        // matches the one just published.
        if (cleanupException != null && localDraftClientId.value == publishingClientId) {
            resetComposer(
                isPro = isPro,
                diaryRepository = diaryRepository,
                imageUploads = imageUploads,
                draftStore = draftStore,
                composerGeneration = composerGeneration,
                hasUnsavedUserEdits = hasUnsavedUserEdits,
                audienceTouched = audienceTouched,
                content = content,
                socialEnabled = socialEnabled,
                audience = audience,
                genderFilter = genderFilter,
                selectedCollectionOids = selectedCollectionOids,
                localDraftClientId = localDraftClientId,
                lastSavedPayload = lastSavedPayload,
                lastSavedVersion = lastSavedVersion,
                cloudDraftOid = cloudDraftOid,
                cloudSyncStatus = cloudSyncStatus,
                localSaveFailed = localSaveFailed,
                cloudDraftCount = cloudDraftCount
            )
        }
        // When the coordinator cannot tell whether the publish landed, the status line asks the
        // user to check published posts and says the draft was kept.
        if (publishResult.exceptionOrNull() is DiaryPublicationOutcomeUnknownException) {
            cloudSyncStatus.value = "发布结果待确认，请先核对已发布动态；草稿已保留"
        }
        isPublishing.value = false
        isLoading.value = false
        // The dialog shows the exception's own message, or, when there is none, a fallback saying
        // publishing failed and the draft was kept; it opens only after the busy flags are
        // cleared.
        AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage(publishResult.exceptionOrNull()?.message ?: "发布失败，草稿已保留")
            .setPositiveButton("确定", null)
            .show()
    }
}

/**
 * Sends the express home mode to the account, so the unlock made by publishing the unlock phrase
 * also holds on the server.
 */
internal suspend fun unlockExpressModePost(authRepository: AuthRepository) {
    // Only HomeMode.EXPRESSER is sent; finishPublish launches this on its scope, so the publish
    // flow does not wait for it.
    authRepository.updateHomeMode(HomeMode.EXPRESSER)
}
