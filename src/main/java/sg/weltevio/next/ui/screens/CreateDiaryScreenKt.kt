package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryAudienceDefaults
import sg.weltevio.next.domain.model.GenderFilter

private fun restoreLocalDraft(
    fallbackToMyMomentsEnabled: Boolean,
    draftRepository: DiaryRepository,
    uploadItems: androidx.compose.runtime.snapshots.SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    restoreRevision: MutableLongState,
    dirty: MutableState<Boolean>,
    content: MutableState<TextFieldValue>,
    pro: State<Boolean>,
    audience: MutableState<DiaryAudience>,
    restoredDraft: MutableState<Boolean>,
    gender: MutableState<GenderFilter>,
    collections: MutableState<Set<String>>,
    archive: sg.weltevio.next.data.local.DiaryDraftImageArchive,
    localClientId: MutableState<String?>,
    restoredLocalDraft: MutableState<DiaryDraft?>,
    localVersion: MutableState<Long?>,
    restoredCloudOid: MutableState<String?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    item: sg.weltevio.next.data.local.LocalDiaryDraft,
) {
    // Both restore and reset bump this, so each load gets its own revision.
    restoreRevision.value += 1L
    // The fields below come from a stored draft, not from edits, so the draft starts clean.
    dirty.value = false
    content.value = item.draft.content.asEditorValue()
    // A stored audience is kept only while pro is true; otherwise every audience is closed. A
    // draft with no audience gets the same default as a fresh composer.
    audience.value = (item.draft.audience?.let { if (pro.value) it else DiaryAudience.allClosed() }
        ?: DiaryAudienceDefaults.beforeLoad(
            fallbackToMyMomentsEnabled,
            pro.value,
            draftRepository.cachedDefaultAudience(),
        ))
    restoredDraft.value = true
    gender.value = item.draft.genderFilter
    collections.value = item.draft.collectionOids.toSet()
    uploadItems.clear()
    uploadItems.addAll(
        (item.draft.localImages.ifEmpty {
            item.draft.images.map {
                sg.weltevio.next.data.local.LocalDiaryImage(
                    id = UUID.randomUUID().toString(),
                    remoteImage = it,
                )
            }
        }).map {
            // Each restore gives items new ids, and draftImageId links them back to the draft.
            // Only archived images get a localUri. Remote images count as fully uploaded, so
            // progress is 1 versus 0.
            DiaryImageUploadItem(
                id = UUID.randomUUID().toString(),
                localUri = it.archiveKey?.let { key -> Uri.fromFile(archive.file(key)) },
                remoteImage = it.remoteImage,
                archiveKey = it.archiveKey,
                mimeType = it.mimeType,
                remoteClientId = it.remoteClientId,
                progress = if (it.remoteImage != null) 1f else 0f,
                draftImageId = it.id,
            )
        },
    )
    localClientId.value = item.clientId
    restoredLocalDraft.value = item.draft
    localVersion.value = item.localVersion
    restoredCloudOid.value = item.cloudOid
    busy.value = false
    // A pending publication check comes first, so its notice wins over the cloud-conflict notice.
    notice.value = when {
        draftStore.drafts.publicationAttempt(item.clientId) != null -> "上次发布结果待确认，请先核对已发布动态；草稿已保留"
        item.cloudConflictRevision != null -> "云端另有版本，已保留两份；继续编辑会另存为新草稿"
        else -> "本机已保存"
    }
}

internal fun resetComposer(
    fallbackToMyMomentsEnabled: Boolean,
    draftRepository: DiaryRepository,
    uploadItems: androidx.compose.runtime.snapshots.SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    restoreRevision: MutableLongState,
    dirty: MutableState<Boolean>,
    restoredDraft: MutableState<Boolean>,
    content: MutableState<TextFieldValue>,
    pro: State<Boolean>,
    audience: MutableState<DiaryAudience>,
    gender: MutableState<GenderFilter>,
    collections: MutableState<Set<String>>,
    localClientId: MutableState<String?>,
    restoredLocalDraft: MutableState<DiaryDraft?>,
    localVersion: MutableState<Long?>,
    restoredCloudOid: MutableState<String?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    cloudDraftCount: MutableIntState,
) {
    restoreRevision.value += 1L
    dirty.value = false
    restoredDraft.value = false
    content.value = TextFieldValue()
    audience.value = DiaryAudienceDefaults.beforeLoad(
        fallbackToMyMomentsEnabled,
        pro.value,
        draftRepository.cachedDefaultAudience(),
    )
    gender.value = GenderFilter.NONE
    uploadItems.clear()
    collections.value = emptySet()
    localClientId.value = null
    restoredLocalDraft.value = null
    localVersion.value = null
    restoredCloudOid.value = null
    notice.value = null
    busy.value = false
    // The count is re-read because a reset can follow a deletion.
    cloudDraftCount.intValue = draftStore.listDrafts().size
}

private fun loadCloudDrafts(
    scope: CoroutineScope,
    draftStore: DiaryDraftStore,
    draftCount: MutableIntState,
    syncCoordinator: DiaryDraftSyncCoordinator,
    cloudUserId: String,
    localClientId: MutableState<String?>,
    restoredCloudOid: MutableState<String?>,
) {
    // The count is set from the local store now and again after the cloud refresh.
    draftCount.intValue = draftStore.listDrafts().size
    scope.launch {
        syncCoordinator.refresh(cloudUserId)
        draftCount.intValue = draftStore.listDrafts().size
        // The open clientId is read after the refresh, and its cloudOid is re-read from the store.
        // It is null when no draft is open or the draft is gone.
        val clientId = localClientId.value
        restoredCloudOid.value = clientId?.let(draftStore::getDraft)?.cloudOid
    }
}

private fun onCloudDraftResult(
    draftStore: DiaryDraftStore,
    fallbackToMyMomentsEnabled: Boolean,
    draftRepository: DiaryRepository,
    syncCoordinator: DiaryDraftSyncCoordinator,
    cloudUserId: String,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    localClientId: MutableState<String?>,
    enabled: Boolean,
    uploadItems: androidx.compose.runtime.snapshots.SnapshotStateList<DiaryImageUploadItem>,
    dirty: MutableState<Boolean>,
    imeFrameState: MutableState<Any?>,
    content: MutableState<TextFieldValue>,
    audience: MutableState<DiaryAudience>,
    gender: MutableState<GenderFilter>,
    collections: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    restoredLocalDraft: MutableState<DiaryDraft?>,
    localVersion: MutableState<Long?>,
    notice: MutableState<String?>,
    restoredCloudOid: MutableState<String?>,
    cloudDraftCount: MutableIntState,
    restoreRevision: MutableLongState,
    pro: State<Boolean>,
    restoredDraft: MutableState<Boolean>,
    archive: sg.weltevio.next.data.local.DiaryDraftImageArchive,
    keyboardRequester: androidx.compose.ui.focus.FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    result: ActivityResult,
) {
    // Cancelled results are ignored, and so are results that arrive while the screen is closing.
    if (result.resultCode != Activity.RESULT_OK || closing.value) return
    val data = result.data
    val action = data?.getStringExtra("cloud_draft_result_action")
    val oid = data?.getStringExtra("cloud_draft_result_oid")
    val currentClientId = localClientId.value
    // The open draft was removed on the drafts screen, so there is nothing to save first.
    val currentDeleted = currentClientId != null && draftStore.getDraft(currentClientId) == null
    // Wrapped in a lambda so the current draft is saved only in the branches that act. It returns
    // true without saving when the open draft was deleted. On false, the handler returns at once,
    // which also skips the count refresh, sync and refocus below.
    val saveCurrent = {
        currentDeleted || saveDraft(
            enabled,
            uploadItems,
            draftStore,
            syncCoordinator,
            cloudUserId,
            dirty,
            imeFrameState,
            closing,
            localClientId,
            content,
            audience,
            gender,
            collections,
            busy,
            restoredLocalDraft,
            localVersion,
            notice,
            restoredCloudOid,
            cloudDraftCount,
        )
    }
    try {
        when {
            // If the chosen draft exists, it is selected and loaded. If it is gone and the open
            // draft was deleted too, the editor is reset. Otherwise the current editor is kept
            // after saving.
            action == "continue" && oid != null -> {
                if (!saveCurrent()) return
                val item = draftStore.getDraft(oid)
                if (item != null) {
                    draftStore.selectDraft(oid)
                    restoreLocalDraft(
                        fallbackToMyMomentsEnabled,
                        draftRepository,
                        uploadItems,
                        draftStore,
                        restoreRevision,
                        dirty,
                        content,
                        pro,
                        audience,
                        restoredDraft,
                        gender,
                        collections,
                        archive,
                        localClientId,
                        restoredLocalDraft,
                        localVersion,
                        restoredCloudOid,
                        busy,
                        notice,
                        item,
                    )
                } else if (currentDeleted) {
                    resetComposer(
                        fallbackToMyMomentsEnabled,
                        draftRepository,
                        uploadItems,
                        draftStore,
                        restoreRevision,
                        dirty,
                        restoredDraft,
                        content,
                        pro,
                        audience,
                        gender,
                        collections,
                        localClientId,
                        restoredLocalDraft,
                        localVersion,
                        restoredCloudOid,
                        notice,
                        busy,
                        cloudDraftCount,
                    )
                }
            }
            // This branch also runs for any other result when the open draft was deleted, so the
            // editor never stays on a draft the store no longer has.
            action == "new" || currentDeleted -> {
                if (!saveCurrent()) return
                // The empty draft is saved with a null id first, so it has a clientId and version
                // before it is loaded into the editor.
                val item = draftStore.saveDraft(null, DiaryDraft("", emptyList(), DiaryAudienceDefaults.beforeLoad(fallbackToMyMomentsEnabled, pro.value, draftRepository.cachedDefaultAudience())))
                restoreLocalDraft(
                    fallbackToMyMomentsEnabled,
                    draftRepository,
                    uploadItems,
                    draftStore,
                    restoreRevision,
                    dirty,
                    content,
                    pro,
                    audience,
                    restoredDraft,
                    gender,
                    collections,
                    archive,
                    localClientId,
                    restoredLocalDraft,
                    localVersion,
                    restoredCloudOid,
                    busy,
                    notice,
                    item,
                )
                // restoreLocalDraft sets restoredDraft to true. It is cleared here because this
                // draft was just created, not restored.
                restoredDraft.value = false
            }
        }
    } catch (_: Exception) {
        // On a failed save the editor is left busy with a retry notice. The count, sync request
        // and refocus below still run.
        busy.value = true
        notice.value = "本机保存失败，请保留此页面并重试"
    }
    cloudDraftCount.intValue = draftStore.listDrafts().size
    syncCoordinator.requestSync(cloudUserId)
    scope.launch {
        keyboardRequester.requestFocus()
        keyboardController?.show()
    }
}

private fun observeLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    syncCoordinator: DiaryDraftSyncCoordinator,
    cloudUserId: String,
    closing: MutableState<Boolean>,
    saveOnPause: State<() -> Boolean>,
    scope: DisposableEffectScope,
) = scope.run {
    // A pause saves only when the screen is not closing. A resume only requests a sync.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE && closing.value.not()) {
            // Because saveOnPause is a State, the latest save lambda runs without re-registering
            // the observer.
            saveOnPause.value()
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            syncCoordinator.requestSync(cloudUserId)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // On dispose, the draft is saved whether or not the screen is closing.
        saveOnPause.value()
    }
}

internal fun openProPaywall(
    requested: Boolean,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    context: Context,
) {
    if (requested.not()) return
    // The keyboard is hidden and focus cleared before the paywall opens over the editor.
    keyboardController?.hide()
    focusManager.clearFocus()
    ProActivity.open(context, MembershipEntrySource.DIARY_EDITOR)
}
