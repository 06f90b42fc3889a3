/*
 * Hosts the diary composer. CreateDiaryScreen waits for a signed-in user id, then keys
 * CreateDiaryEditor on that user and on the diary being edited. The editor keeps all of its state
 * in remembered holders and passes the same holders to the app bar, the editor body, the sheets
 * and the top-level helpers, which read and write them directly. For a new diary, every change to
 * text, images, audience, gender filter or collection goes through saveDraft into a per-user
 * DiaryDraftStore, which then asks DiaryDraftSyncCoordinator to sync. In edit mode no draft is
 * written, and the confirm dialog hands the changes to saveDiaryEdits. Image picking runs through
 * a permission check, an optional purpose dialog and an image picker activity, and the drafts
 * screen's result can switch, create or reset the open draft.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.LocalLifecycleOwner
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.socialEnabled
import sg.weltevio.next.ui.components.DiaryAudienceSheet
import sg.weltevio.next.ui.components.GenderFilterSheet
import sg.weltevio.next.ui.components.PermissionPurposeDialog
import sg.weltevio.next.ui.theme.Primary
import sg.weltevio.next.ui.theme.PrimaryLight
import sg.weltevio.next.ui.theme.wqyMicrohei
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.UUID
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
import sg.weltevio.next.domain.model.DiaryAudienceDefaults
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.ImagePickerActivity

private const val EXPRESS_UNLOCK_PHRASE = "\u5982\u679c\u53ef\u4ee5\u7684\u8bdd"
private const val FREE_IMAGE_LIMIT = 3
/**
 * Cap for pro users. onStoragePermissionResult and checkAndOpenPicker ask the picker for
 * imageLimit minus the current uploads, e.g. 9 - 4 = 5 more.
 */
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
    diaryId: String? = null,
    animateIn: Boolean = true,
    interactive: Boolean = true
) {
    // The cached user is the initial value, so a user who is already signed in gets the editor on
    // the first composition rather than after the flow's first emission.
    val userState: State<User?> = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    val userId = userState.value?.oid
    // With no user id, or a blank one, nothing is composed. The editor appears when currentUser
    // later emits a user whose oid is set.
    if (userId.isNullOrBlank()) return

    // Restart the editor's state whenever the user or the edited diary changes.
    key(userId, diaryId) {
        CreateDiaryEditor(
            diaryRepository = diaryRepository,
            authRepository = authRepository,
            onNavigateBack = onNavigateBack,
            onSaveSuccess = onSaveSuccess,
            showToolbar = showToolbar,
            showImages = showImages,
            diaryId = diaryId,
            userId = userId,
            animateIn = animateIn,
            interactive = interactive
        )
    }
}

/**
 * The composer for [userId]: writes a new diary from the local draft, or edits the diary [diaryId].
 * Every holder lives here and is handed to the app bar, the editor body and the sheets, so they
 * all work on the same state.
 */
@Composable
private fun CreateDiaryEditor(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
    onSaveSuccess: (String) -> Unit,
    showToolbar: Boolean,
    showImages: Boolean,
    diaryId: String?,
    userId: String,
    animateIn: Boolean,
    interactive: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Edit mode is fixed for the life of this composition, because the key block in
    // CreateDiaryScreen starts a new one whenever diaryId changes. Helpers receive it as a plain
    // Boolean.
    val isEditMode = diaryId != null
    val draftSync = (context.applicationContext as NextApplication).diaryDraftSyncCoordinator
    // The store and the image archive are built for userId and rebuilt if it changes, so each
    // owner's drafts and archived images are kept apart.
    val draftStore = remember(userId) { DiaryDraftStore(context, userId) }
    val imageArchive = remember(userId) {
        // Archived draft images go under an owner directory inside the app's files directory.
        DiaryDraftImageArchive(DiaryDraftImageArchive.ownerDirectory(context.filesDir, userId))
    }
    // currentUser is collected here as well, so isPro and the image limit follow membership
    // changes while the editor is open.
    val currentUser = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    // Starts from the cached user, so the first audience default below is computed with a known
    // social setting instead of waiting for the flow.
    val socialEnabled = authRepository.socialEnabled.collectAsState(
        initial = socialEnabled(authRepository.getCachedCurrentUser(), false)
    )
    // A missing user, or one whose isPro is null or false, counts as free.
    val isPro = currentUser.value?.isPro == true
    // Free users attach up to three images; the add tile then leads to the membership page.
    val imageLimit = if (isPro) MAX_IMAGE_LIMIT else FREE_IMAGE_LIMIT

    // A snapshot list, so adding, removing or reordering uploads recomposes its readers and
    // re-runs the derived states below that iterate it.
    val imageUploads = remember { mutableStateListOf<DiaryImageUploadItem>() }
    val content = remember { mutableStateOf(TextFieldValue()) }
    // The first audience comes from DiaryAudienceDefaults.beforeLoad with the cached default. A
    // restored draft, the edited diary or the server default in the LaunchedEffect below can
    // replace it later.
    val audience = remember {
        mutableStateOf(DiaryAudienceDefaults.beforeLoad(isPro, socialEnabled.value, diaryRepository.cachedDefaultAudience()))
    }
    val genderFilter = remember { mutableStateOf(GenderFilter.NONE) }
    val selectedCollectionOids = remember { mutableStateOf(emptySet<String>()) }
    val collectionPage = remember { mutableStateOf<DiaryCollectionPage?>(null) }
    val isPublishing = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingDefaults = remember { mutableStateOf(false) }
    // Set by any saveDraft call that passes contentChanged. Cleared once the draft is stored or
    // found equal to the last stored one. saveDraft also uses it to pick the store method.
    val hasUnsavedUserEdits = remember { mutableStateOf(false) }
    // Stays false until the LaunchedEffect has restored the local draft or loaded the edited
    // diary. While it is false, saveDraft returns true without writing.
    val hasRestoredLocalDraft = remember { mutableStateOf(false) }
    // Becomes true once the user picks an audience or a draft is restored. It is passed to
    // DiaryAudienceDefaults.mayApply when the server default arrives.
    val audienceTouched = remember { mutableStateOf(false) }
    // Set when storing throws. It makes the next saveDraft write even when nothing compares as
    // changed.
    val localSaveFailed = remember { mutableStateOf(false) }
    // Null until the first successful store write for this composer. After that it holds the
    // stored draft's clientId, and it is replaced whenever another draft is restored or the
    // composer is reset.
    val localDraftClientId = remember { mutableStateOf<String?>(null) }
    // The draft and its store version as last written. saveDraft skips a write when the new
    // payload equals this one, and passes the version as the expected one.
    val lastSavedPayload = remember { mutableStateOf<DiaryDraft?>(null) }
    val lastSavedVersion = remember { mutableStateOf<Long?>(null) }
    // Status text for the user, written by saveDraft, restoreLocalDraft, resetComposer and
    // onCloudDraftResult.
    val cloudSyncStatus = remember { mutableStateOf<String?>(null) }
    val cloudDraftOid = remember { mutableStateOf<String?>(null) }
    // Number of drafts in the store. It is refreshed after each stored save, after a cloud
    // refresh, after a reset and after returning from the drafts screen.
    val cloudDraftCount = remember { mutableIntStateOf(0) }
    // Incremented each time restoreLocalDraft or resetComposer replaces the composer's whole
    // content; it is handed to the app bar.
    val composerGeneration = remember { mutableLongStateOf(0L) }
    val showSheet = remember { mutableStateOf(false) }
    val showGenderFilterSheet = remember { mutableStateOf(false) }
    val showCollectionSheet = remember { mutableStateOf(false) }
    val showEditConfirmDialog = remember { mutableStateOf(false) }
    val showImagePermissionPurposeDialog = remember { mutableStateOf(false) }
    // Four holders for reordering images by dragging. They are created here so the app bar and the
    // editor body share the same values.
    val draggingUploadIndex = remember { mutableStateOf<Int?>(null) }
    val draggingUploadStartIndex = remember { mutableStateOf<Int?>(null) }
    val draggingUploadTargetIndex = remember { mutableStateOf<Int?>(null) }
    val draggingOffset = remember { mutableStateOf(Offset.Zero) }
    // The values the edited diary had when it was loaded; saveDiaryEdits only sends what changed.
    val originalEditAudience = remember { mutableStateOf<DiaryAudience?>(null) }
    val originalEditGenderFilter = remember { mutableStateOf(GenderFilter.NONE) }
    val originalEditCollectionOids = remember { mutableStateOf(emptySet<String>()) }
    // Topic cards open for a new writer until the write hint is dismissed.
    val canOfferWritingInspiration = !isEditMode && !OnboardingStore.progress(userId).writeHintDismissed
    // rememberSaveable keeps the card state and the chosen topic across configuration changes. The
    // cards start open only when inspiration may be offered.
    val writingCardsExpanded = rememberSaveable { mutableStateOf(canOfferWritingInspiration) }
    val selectedWritingTopicId = rememberSaveable { mutableStateOf<String?>(null) }
    // Null when no topic is selected or when the saved id matches no entry in
    // writingInspirationTopics.
    val selectedWritingTopic = writingInspirationTopics.firstOrNull { it.id == selectedWritingTopicId.value }
    // Cards are allowed only while the text is blank, so the first non-space character hides them.
    val canShowWritingInspiration = canOfferWritingInspiration && content.value.text.isBlank()
    val writingInspirationStateHolder = rememberSaveableStateHolder()
    val composerScrollState = rememberScrollState()
    // One FocusRequester is shared by the text field, the sheets' close handlers, the drafts
    // result handler and the entry focus effect.
    val focusRequester = remember { FocusRequester() }

    val isAppDark = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val currentPrimaryColor = ThemeStore.appPrimaryColor.value
    // Light mode uses PrimaryLight for the page and the app bar; dark mode uses the theme
    // background.
    val surfaceColor = if (isAppDark) MaterialTheme.colorScheme.background else PrimaryLight
    // In dark mode with the default primary, white stands in for the primary colour.
    val uiContentColor = if (isAppDark && currentPrimaryColor == Primary) Color.White else MaterialTheme.colorScheme.primary

    // derivedStateOf recomputes only when a holder it reads changes. remember takes no keys here,
    // which works because isEditMode cannot change within one composition of this editor.
    val publishBlockedReason = remember {
        derivedStateOf { publishBlockReason(imageUploads, isEditMode, isLoadingDefaults, isPublishing, content) }
    }
    // Each upload maps to its local file URI when it has one, otherwise to its remote path
    // resolved through NetworkModule. An item with neither is dropped, so this list can be shorter
    // than imageUploads.
    val previewModels = remember {
        derivedStateOf {
            imageUploads.mapNotNull { item ->
                item.localUri?.toString() ?: item.remoteImage?.path?.let { NetworkModule.resolveMediaUrl(it) }
            }
        }
    }

    // Picker results arrive here. onImagePickerResult ignores cancelled results and any result
    // that lands while publishing.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onImagePickerResult(
            isPublishing, imageUploads, diaryRepository, context, scope, isPro, userId, imageArchive,
            localDraftClientId, isEditMode, draftStore, draftSync, hasUnsavedUserEdits, hasRestoredLocalDraft,
            content, audience, genderFilter, selectedCollectionOids, localSaveFailed, lastSavedPayload,
            lastSavedVersion, cloudSyncStatus, cloudDraftOid, cloudDraftCount, result
        )
    }
    // Receives the answer to the runtime permission request that the purpose dialog starts.
    val storagePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onStoragePermissionResult(context, imagePickerLauncher, isPublishing, imageLimit, imageUploads, granted)
    }
    // Receives the result from the drafts screen, which can ask to continue another draft or to
    // start a new one.
    val cloudDraftsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onCloudDraftResult(
            draftStore, isPro, diaryRepository, draftSync, userId, scope, isPublishing, localDraftClientId,
            isEditMode, imageUploads, hasUnsavedUserEdits, hasRestoredLocalDraft, content, audience, genderFilter,
            selectedCollectionOids, localSaveFailed, lastSavedPayload, lastSavedVersion, cloudSyncStatus,
            cloudDraftOid, cloudDraftCount, composerGeneration, socialEnabled, audienceTouched, imageArchive,
            focusRequester, keyboardController, result
        )
    }

    // Saves the draft with the latest holders; used on pause, on leaving and by the back gesture.
    val saveCurrentDraft: () -> Boolean = {
        saveDraft(
            isEditMode, imageUploads, draftStore, draftSync, userId, hasUnsavedUserEdits, hasRestoredLocalDraft,
            isPublishing, localDraftClientId, content, audience, genderFilter, selectedCollectionOids,
            localSaveFailed, lastSavedPayload, lastSavedVersion, cloudSyncStatus, cloudDraftOid, cloudDraftCount
        )
    }
    // rememberUpdatedState lets the lifecycle observer, registered once per key set, call the
    // saveCurrentDraft from the latest composition.
    val saveOnPause = rememberUpdatedState(saveCurrentDraft)
    // The keys are the values the observer captures. When a key changes, the old observer is
    // removed and a final save runs before a new observer is added.
    DisposableEffect(lifecycleOwner, draftSync, userId) {
        observeLifecycle(lifecycleOwner, draftSync, userId, isPublishing, saveOnPause, this)
    }

    // Runs once per user and diary. It loads the composer's state, then sets hasRestoredLocalDraft
    // so that later saves may write.
    LaunchedEffect(userId, diaryId) {
        if (isEditMode) {
            // The edited diary fills the composer; its images count as uploaded.
            diaryRepository.getDiaryInfo(diaryId!!).onSuccess { info ->
                val diary = info.diary
                content.value = diary.content.asEditorValue()
                // clear followed by addAll replaces any existing uploads. Each remote image gets a
                // fresh id and progress 1f.
                imageUploads.clear()
                imageUploads.addAll(
                    diary.images.map { image ->
                        DiaryImageUploadItem(id = UUID.randomUUID().toString(), remoteImage = image, progress = 1f)
                    }
                )
                audience.value = diary.audience
                genderFilter.value = diary.genderFilter
                // A diary carries at most one collection, so the selection holds zero or one oid.
                selectedCollectionOids.value = setOfNotNull(diary.collectionOid)
                originalEditAudience.value = diary.audience
                originalEditGenderFilter.value = diary.genderFilter
                // The originals are copied from the same loaded values, so saveDiaryEdits compares
                // the current choices against what the diary had.
                originalEditCollectionOids.value = selectedCollectionOids.value
            }.onFailure { error ->
                Toast.makeText(context, error.message ?: "动态加载失败", Toast.LENGTH_SHORT).show()
            }
            // Set even when loading fails; in edit mode saveDraft returns before writing anyway.
            hasRestoredLocalDraft.value = true
        } else {
            // The draft the user left last comes back; without one the composer starts empty.
            runCatching { draftStore.getActiveDraft() }.getOrNull()?.let { item ->
                restoreLocalDraft(
                    isPro, diaryRepository, imageUploads, draftStore, composerGeneration, hasUnsavedUserEdits,
                    content, socialEnabled, audience, audienceTouched, genderFilter, selectedCollectionOids,
                    imageArchive, localDraftClientId, lastSavedPayload, lastSavedVersion, cloudDraftOid,
                    localSaveFailed, cloudSyncStatus, item
                )
            }
            // Set only after the restore, so a save triggered earlier by a pause or a back gesture
            // cannot write the still-empty composer over the stored draft.
            hasRestoredLocalDraft.value = true
            // Launched on the composer's scope, so the default-audience load below does not wait
            // for the cloud refresh.
            loadCloudDrafts(scope, draftStore, cloudDraftCount, draftSync, userId, localDraftClientId, cloudDraftOid)
            // The saved default audience applies only while the composer is untouched.
            isLoadingDefaults.value = true
            val defaultAudience = diaryRepository.loadDefaultAudience(userId)
            isLoadingDefaults.value = false
            // The server default is applied only when DiaryAudienceDefaults.mayApply allows it.
            // Its inputs are edit mode, a linked cloud draft, a touched audience, non-blank text
            // and existing uploads, all read after the load has finished.
            defaultAudience.onSuccess { loaded ->
                if (DiaryAudienceDefaults.mayApply(
                        isEditMode,
                        cloudDraftOid.value != null,
                        audienceTouched.value,
                        content.value.text.isNotBlank(),
                        imageUploads.isNotEmpty()
                    )
                ) {
                    audience.value = DiaryAudienceDefaults.fromServer(loaded, socialEnabled.value)
                }
            }
        }
        // Collections load only if social features are on at this point; the value is read once
        // per run of the effect.
        if (socialEnabled.value) {
            loadCollections(scope, diaryRepository, collectionPage, isPublishing, selectedCollectionOids, context)
        }
    }
    // The text field takes focus once the host's entry transition lets input through.
    LaunchedEffect(animateIn, interactive) {
        // Edit mode never focuses automatically. For a new diary, the field is focused only when
        // both flags are true, and the effect re-runs whenever either flag changes.
        if (animateIn && interactive && !isEditMode) focusEditorAfterDelay21(focusRequester, keyboardController)
    }

    // Disabled while publishing. A back gesture saves the draft and leaves only when that save
    // returns true, so a rejected or failed local save keeps the user on the page.
    BackHandler(enabled = !isPublishing.value) {
        onSaveClick(
            isEditMode, imageUploads, draftStore, draftSync, userId, hasUnsavedUserEdits, hasRestoredLocalDraft,
            isPublishing, localDraftClientId, content, audience, genderFilter, selectedCollectionOids,
            localSaveFailed, lastSavedPayload, lastSavedVersion, cloudSyncStatus, cloudDraftOid, cloudDraftCount,
            onDone = onNavigateBack
        )
    }

    // The outer Box lets the touch-blocking overlay below lie over the whole Scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                if (showToolbar) {
                    CreateDiaryEditorAppBar(
                        surfaceColor = surfaceColor,
                        isEditMode = isEditMode,
                        audience = audience,
                        draftStore = draftStore,
                        draftSync = draftSync,
                        ownerId = userId,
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
                        uiContentColor = uiContentColor,
                        isAppDark = isAppDark,
                        currentPrimaryColor = currentPrimaryColor,
                        context = context,
                        haptic = haptic,
                        authRepository = authRepository,
                        scope = scope,
                        isPro = isPro,
                        socialEnabled = socialEnabled,
                        diaryRepository = diaryRepository,
                        onSaveSuccess = onSaveSuccess,
                        publishBlockedReason = publishBlockedReason,
                        showEditConfirmDialog = showEditConfirmDialog,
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
                    )
                }
            },
            containerColor = surfaceColor
        ) { innerPadding ->
            BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(innerPadding).imePadding()) {
                // CreateDiaryEditorLambda returns a function, which is invoked at once with this
                // BoxWithConstraints scope.
                CreateDiaryEditorLambda(
                    imageUploads = imageUploads,
                    density = density,
                    showWritingCards = writingCardsExpanded.value && canShowWritingInspiration,
                    composerScrollState = composerScrollState,
                    surfaceColor = surfaceColor,
                    writingInspirationStateHolder = writingInspirationStateHolder,
                    canShowWritingInspiration = canShowWritingInspiration,
                    selectedWritingTopic = selectedWritingTopic,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    writingCardsExpanded = writingCardsExpanded,
                    scope = scope,
                    currentUser = currentUser,
                    selectedWritingTopicId = selectedWritingTopicId,
                    haptic = haptic,
                    isEditMode = isEditMode,
                    focusRequester = focusRequester,
                    uiContentColor = uiContentColor,
                    audience = audience,
                    draftStore = draftStore,
                    draftSync = draftSync,
                    ownerId = userId,
                    content = content,
                    isPublishing = isPublishing,
                    hasRestoredLocalDraft = hasRestoredLocalDraft,
                    hasUnsavedUserEdits = hasUnsavedUserEdits,
                    localDraftClientId = localDraftClientId,
                    genderFilter = genderFilter,
                    selectedCollectionOids = selectedCollectionOids,
                    localSaveFailed = localSaveFailed,
                    lastSavedPayload = lastSavedPayload,
                    lastSavedVersion = lastSavedVersion,
                    cloudSyncStatus = cloudSyncStatus,
                    cloudDraftOid = cloudDraftOid,
                    cloudDraftCount = cloudDraftCount,
                    canOfferWritingInspiration = canOfferWritingInspiration,
                    showProEntry = !isPro,
                    context = context,
                    imagePickerLauncher = imagePickerLauncher,
                    draggingUploadStartIndex = draggingUploadStartIndex,
                    draggingUploadTargetIndex = draggingUploadTargetIndex,
                    draggingUploadIndex = draggingUploadIndex,
                    draggingOffset = draggingOffset,
                    diaryRepository = diaryRepository,
                    isPro = isPro,
                    imageArchive = imageArchive,
                    previewModels = previewModels,
                    imageLimit = imageLimit,
                    showImagePermissionPurposeDialog = showImagePermissionPurposeDialog,
                    cloudDraftsLauncher = cloudDraftsLauncher,
                    socialEnabled = socialEnabled,
                    collectionPage = collectionPage,
                    showCollectionSheet = showCollectionSheet,
                    showGenderFilterSheet = showGenderFilterSheet,
                    showSheet = showSheet
                )(this)
            }
        }
        // Until the host's entry transition ends, touches stop here.
        if (!interactive) {
            // matchParentSize makes the overlay as large as the Box. The loop waits for every
            // pointer event and consumes each change, so nothing underneath receives it.
            Box(
                modifier = Modifier.matchParentSize().pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            )
        }
    }

    // Each sheet change is a user edit of the draft.
    if (showSheet.value) {
        // Each audience change sets audienceTouched, which is passed to mayApply when the server
        // default arrives, and then saves as a user edit. Closing the sheet refocuses the text
        // field and shows the keyboard.
        DiaryAudienceSheet(
            audience = audience.value,
            onAudienceChange = { changed ->
                audience.value = changed
                audienceTouched.value = true
                saveDraft(
                    isEditMode, imageUploads, draftStore, draftSync, userId, hasUnsavedUserEdits, hasRestoredLocalDraft,
                    isPublishing, localDraftClientId, content, audience, genderFilter, selectedCollectionOids,
                    localSaveFailed, lastSavedPayload, lastSavedVersion, cloudSyncStatus, cloudDraftOid, cloudDraftCount,
                    contentChanged = true
                )
            },
            onDismiss = { focusAudienceAfterClose(focusRequester, scope, showSheet, keyboardController) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        )
    }
    if (showGenderFilterSheet.value) {
        // Choosing a filter saves the draft as a user edit. onRequirePro opens the membership page
        // with the gender-filter source unless publishing.
        GenderFilterSheet(
            selected = genderFilter.value,
            isPro = isPro,
            onSelect = { selected ->
                genderFilter.value = selected
                saveDraft(
                    isEditMode, imageUploads, draftStore, draftSync, userId, hasUnsavedUserEdits, hasRestoredLocalDraft,
                    isPublishing, localDraftClientId, content, audience, genderFilter, selectedCollectionOids,
                    localSaveFailed, lastSavedPayload, lastSavedVersion, cloudSyncStatus, cloudDraftOid, cloudDraftCount,
                    contentChanged = true
                )
            },
            onRequirePro = { openGenderFilterPro(focusManager, keyboardController, context, isPublishing) },
            onDismiss = { focusEditorAfterClose(focusRequester, scope, showGenderFilterSheet, keyboardController) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        )
    }
    if (showCollectionSheet.value) {
        // Selection changes save the draft. onCollectionsChanged reloads the list, and
        // loadCollections then trims the selection to collections that are still listed.
        DiaryCollectionPickerSheet(
            repository = diaryRepository,
            page = collectionPage.value,
            selectedOids = selectedCollectionOids.value,
            onSelectionChange = { selected ->
                selectedCollectionOids.value = selected
                saveDraft(
                    isEditMode, imageUploads, draftStore, draftSync, userId, hasUnsavedUserEdits, hasRestoredLocalDraft,
                    isPublishing, localDraftClientId, content, audience, genderFilter, selectedCollectionOids,
                    localSaveFailed, lastSavedPayload, lastSavedVersion, cloudSyncStatus, cloudDraftOid, cloudDraftCount,
                    contentChanged = true
                )
            },
            onCollectionsChanged = {
                loadCollections(scope, diaryRepository, collectionPage, isPublishing, selectedCollectionOids, context)
            },
            onRequirePro = { openCollectionsPro(focusManager, keyboardController, context, isPublishing) },
            onDismiss = { focusCollectionsAfterClose(focusRequester, scope, showCollectionSheet, keyboardController) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        )
    }
    if (showImagePermissionPurposeDialog.value) {
        // Shown before the system permission prompt. Confirming closes it and requests the image
        // permission that fits the SDK level; dismissing only closes it.
        PermissionPurposeDialog(
            purpose = "用于从你的设备相册中选择图片，添加到这篇动态。我们仅会在你主动选择图片时访问对应内容，不会私自读取或上传其他图片。",
            onConfirm = {
                showImagePermissionPurposeDialog.value = false
                launchImagePermissionRequest(storagePermissionLauncher, isPublishing)
            },
            onDismiss = { showImagePermissionPurposeDialog.value = false }
        )
    }
    // Shown only in edit mode, because the save needs diaryId.
    if (showEditConfirmDialog.value && diaryId != null) {
        AlertDialog(
            onDismissRequest = { showEditConfirmDialog.value = false },
            title = { CreateDiarySaveQuestion() },
            text = { CreateDiaryEditNotice() },
            confirmButton = {
                TextButton(
                    onClick = {
                        showEditConfirmDialog.value = false
                        isLoading.value = true
                        scope.launch {
                            // isLoading is set before the launch. saveDiaryEdits receives the
                            // loaded audience, filter and collections alongside the current ones,
                            // together with the collection page.
                            saveDiaryEdits(
                                diaryRepository = diaryRepository,
                                targetOid = diaryId,
                                context = context,
                                onSaveSuccess = { onSaveSuccess(diaryId) },
                                content = content.value,
                                imageUploads = imageUploads,
                                isLoading = isLoading,
                                originalEditAudience = originalEditAudience.value,
                                audience = audience.value,
                                originalEditGenderFilter = originalEditGenderFilter.value,
                                genderFilter = genderFilter.value,
                                selectedCollectionOids = selectedCollectionOids.value,
                                originalEditCollectionOids = originalEditCollectionOids.value,
                                collectionPage = collectionPage.value
                            )
                        }
                    }
                ) { Text("保存", fontFamily = wqyMicrohei) }
            },
            dismissButton = {
                TextButton(onClick = { showEditConfirmDialog.value = false }) { CreateDiaryCancelText() }
            }
        )
    }
}

/**
 * Keeps only uploads that already have a remote image, in list order, leaving local-only items
 * out. Example: [remote A, local only, remote B] gives [A, B].
 */
internal fun SnapshotStateList<DiaryImageUploadItem>.uploadedImages(): List<DiaryImage> {
    return mapNotNull { it.remoteImage }
}

/**
 * Fetches collections on the scope and stores the page. On failure it shows a toast and leaves
 * both holders unchanged.
 */
private fun loadCollections(
    scope: CoroutineScope,
    repository: DiaryRepository,
    collectionPage: MutableState<DiaryCollectionPage?>,
    isPublishing: MutableState<Boolean>,
    selectedCollectionOids: MutableState<Set<String>>,
    context: Context
) {
    scope.launch {
        repository.listDiaryCollections().onSuccess { page ->
            collectionPage.value = page
            val availableOids = page.collections.map { it.oid }.toSet()
            if (!isPublishing.value) {
                // Unless publishing, the selection keeps at most one oid, and only one that is
                // still listed. Example: {x} with listed {a, b} becomes empty; {a} stays {a}.
                selectedCollectionOids.value = selectedCollectionOids.value.intersect(availableOids).take(1).toSet()
            }
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "合集加载失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Writes the composer to the local draft store and reports whether the caller may go on. It
 * returns true without writing in edit mode, before the restore, while publishing, for an empty
 * composer with no draft, or when nothing has changed. It returns false when the store rejects the
 * write or throws. Sheet and image callbacks pass contentChanged; onSaveClick, the lifecycle
 * observer and onCloudDraftResult use the defaults.
 */
internal fun saveDraft(
    isEditMode: Boolean,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    hasUnsavedUserEdits: MutableState<Boolean>,
    hasRestoredLocalDraft: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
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
    contentChanged: Boolean = false,
    manual: Boolean = false
): Boolean {
    // Marked before any early return, so an edit made during the restore or while publishing is
    // still recorded as pending.
    if (contentChanged) hasUnsavedUserEdits.value = true
    if (isEditMode || !hasRestoredLocalDraft.value || isPublishing.value) return true
    // A composer with no stored draft, no text and no images creates nothing. An empty composer
    // that already has a draft id is still saved.
    if (localDraftClientId.value == null && content.value.text.isEmpty() && imageUploads.isEmpty()) {
        return true
    }
    return try {
        // The payload holds the text, the remote images, the audience, the filter, the collection
        // oids as a list and the persisted form of every upload.
        val preparedDraft = DiaryDraft(
            content.value.text,
            imageUploads.uploadedImages(),
            audience.value,
            genderFilter.value,
            selectedCollectionOids.value.toList(),
            imageUploads.map { it.persisted() }
        )
        // localSaveFailed bypasses this check, so a retry after a failed save writes even when
        // the content compares equal to the last saved draft.
        if (!localSaveFailed.value && preparedDraft == lastSavedPayload.value) {
            hasUnsavedUserEdits.value = false
            return true
        }
        // A first save, or a non-manual save with pending user edits, goes through
        // draftStore.saveDraft with the last version as the expected one. Every other case,
        // including a manual save of an existing draft, uses saveAutomaticDraft.
        val saved = if (localDraftClientId.value == null || (!manual && hasUnsavedUserEdits.value)) {
            draftStore.saveDraft(localDraftClientId.value, preparedDraft, expectedVersion = lastSavedVersion.value)
        } else {
            // saveAutomaticDraft needs a known version; with none, the function returns false
            // without writing. A null result means the store rejected the write.
            draftStore.drafts.saveAutomaticDraft(localDraftClientId.value!!, preparedDraft, lastSavedVersion.value ?: return false) ?: run {
                // A pending publication attempt for this draft is reported on its own. Non-manual
                // callers then get true, so leaving or switching still goes ahead while the draft
                // stays stored.
                if (draftStore.drafts.publicationAttempt(localDraftClientId.value!!) != null) {
                    cloudSyncStatus.value = "上次发布结果待确认，请先核对已发布动态；草稿已保留"
                    return !manual
                }
                // Any other rejection is reported as the draft having changed elsewhere; returning
                // false keeps the user on the page.
                cloudSyncStatus.value = "草稿已在其他页面更新，请重新打开后继续"
                return false
            }
        }
        // State is updated only after the store accepted the draft, so lastSavedPayload and
        // lastSavedVersion always describe what was stored.
        hasUnsavedUserEdits.value = false
        // saved.draft becomes the new base for comparison. The clientId from the store decides
        // which draft later saves and addUpload's draftClientId lambda refer to.
        lastSavedPayload.value = saved.draft
        lastSavedVersion.value = saved.localVersion
        localDraftClientId.value = saved.clientId
        cloudDraftOid.value = saved.cloudOid
        localSaveFailed.value = false
        cloudDraftCount.intValue = draftStore.listDrafts().size
        // A cloud conflict revision on the saved item switches the status to the message that
        // automatic backup is paused.
        cloudSyncStatus.value = if (saved.cloudConflictRevision != null) "本机已保存；云端另有版本，自动备份已暂停" else "本机已保存"
        // Each accepted write asks the sync coordinator to sync this owner.
        draftSync.requestSync(ownerId)
        true
    } catch (error: Exception) {
        // Any exception while building or storing counts as a local failure, so the next call
        // writes even if nothing compares as changed.
        localSaveFailed.value = true
        cloudSyncStatus.value = "本机保存失败，请保留此页面并重试"
        false
    }
}

/**
 * Turns the picker's result into uploads. Cancelled results and results that arrive while
 * publishing are dropped, and a missing media list adds nothing.
 */
private fun onImagePickerResult(
    isPublishing: MutableState<Boolean>,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    diaryRepository: DiaryRepository,
    context: Context,
    scope: CoroutineScope,
    isPro: Boolean,
    ownerId: String,
    imageArchive: DiaryDraftImageArchive,
    localDraftClientId: MutableState<String?>,
    isEditMode: Boolean,
    draftStore: DiaryDraftStore,
    draftSync: DiaryDraftSyncCoordinator,
    hasUnsavedUserEdits: MutableState<Boolean>,
    hasRestoredLocalDraft: MutableState<Boolean>,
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
    result: ActivityResult
) {
    if (result.resultCode != Activity.RESULT_OK || isPublishing.value) return
    // The picker returns its choices as a LocalMedia list under extra_result_media.
    val medias = result.data?.getParcelableArrayListExtra<LocalMedia>("extra_result_media")
    medias?.forEach { m ->
        runCatching {
            // Each media item goes to addUpload on its own; if one throws, a long toast appears
            // and the remaining items are still added. draftClientId is a lambda, so addUpload
            // reads whatever id is current at the time, which the first save may set. Both
            // callbacks save the draft as a user edit.
            addUpload(
                uri = m.uri,
                imageUploads = imageUploads,
                diaryRepository = diaryRepository,
                context = context,
                scope = scope,
                isPro = isPro,
                ownerId = ownerId,
                imageArchive = imageArchive,
                draftClientId = { localDraftClientId.value },
                onChanged = {
                    saveDraft(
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
                        cloudDraftCount,
                        contentChanged = true
                    )
                },
                onLocalArchiveFailed = {
                    saveDraft(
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
                        cloudDraftCount,
                        contentChanged = true
                    )
                }
            )
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "本机图片保存失败，请重新选择", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Handles the permission answer. If granted, it opens the picker limited to the remaining slots;
 * if denied, it shows a toast. Nothing happens while publishing.
 */
private fun onStoragePermissionResult(
    context: Context,
    imagePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    publishing: MutableState<Boolean>,
    maxImages: Int,
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    granted: Boolean
) {
    if (publishing.value) return
    if (granted) {
        val intent = Intent(context, ImagePickerActivity::class.java).apply {
            // The remaining slots: with imageLimit 3 and one upload, the picker allows 2 more.
            putExtra("extra_max_select", maxImages - uploads.size)
        }
        imagePickerLauncher.launch(intent)
    } else {
        Toast.makeText(context, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Starts the add-image flow. It hides the keyboard and clears focus, then opens the picker
 * directly if the image permission is held. Otherwise it shows the purpose dialog, whose confirm
 * leads to launchImagePermissionRequest and then to onStoragePermissionResult.
 */
internal fun checkAndOpenPicker(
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
    keyboardController?.hide()
    focusManager.clearFocus()
    // API level 33 (TIRAMISU) and later use READ_MEDIA_IMAGES; earlier levels use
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
        showImagePermissionDialog.value = true
    }
}

/**
 * Requests the same SDK-dependent permission that checkAndOpenPicker checks; skipped while
 * publishing.
 */
private fun launchImagePermissionRequest(
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    publishing: MutableState<Boolean>
) {
    if (publishing.value) return
    val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    storagePermissionLauncher.launch(perm)
}

/**
 * The back path. It saves without contentChanged and calls onDone only when saveDraft returns
 * true, so a rejected or failed save keeps the page open.
 */
private fun onSaveClick(
    isEditMode: Boolean,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    hasUnsavedUserEdits: MutableState<Boolean>,
    hasRestoredLocalDraft: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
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
    onDone: () -> Unit
) {
    if (isPublishing.value) return
    val saved = saveDraft(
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
    if (saved) {
        onDone()
    }
}

/**
 * Returns the first reason publishing is blocked, or null when it may go ahead. The checks run in
 * this order: defaults loading, publishing, any upload in progress, failed uploads in edit mode,
 * then blank text with no uploads. Example: blank text with one uploading image reports the upload
 * message, not the empty-content one.
 */
private fun publishBlockReason(
    uploads: SnapshotStateList<DiaryImageUploadItem>,
    isEdit: Boolean,
    showLoadingDefaultsDialog: MutableState<Boolean>,
    publishing: MutableState<Boolean>,
    editorText: MutableState<TextFieldValue>
): String? {
    if (showLoadingDefaultsDialog.value) return "正在读取默认可见范围，请稍候"
    if (publishing.value) return "正在发布中，请稍候"
    if (uploads.any { it.isUploading }) return "图片仍在上传，请稍后发布"
    // Outside edit mode, failed uploads do not block here.
    if (isEdit && uploads.any { it.error != null }) {
        return "图片上传失败，请点图片重试后再保存"
    }
    // isBlank treats whitespace-only text as empty. Any upload, even a failed one outside edit
    // mode, satisfies this check.
    if (editorText.value.text.isBlank() && uploads.isEmpty()) return "请至少输入文字或上传一张图片"
    return null
}

/**
 * Closes the gender filter sheet, then in a coroutine focuses the text field and shows the
 * keyboard.
 */
private fun focusEditorAfterClose(
    textFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    showGenderPicker: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?
) {
    showGenderPicker.value = false
    coroutineScope.launch {
        textFocusRequester.requestFocus()
        keyboardController?.show()
    }
}

/**
 * Opens the membership page with the gender-filter source after hiding the keyboard and clearing
 * focus; ignored while publishing.
 */
private fun openGenderFilterPro(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    publishing: MutableState<Boolean>
) {
    if (publishing.value) return
    keyboardController?.hide()
    focusManager.clearFocus()
    ProActivity.open(context, MembershipEntrySource.GENDER_FILTER)
}

/**
 * Closes the audience sheet, then in a coroutine focuses the text field and shows the keyboard.
 */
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

/**
 * Opens the membership page with the collections source after hiding the keyboard and clearing
 * focus; ignored while publishing.
 */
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

/**
 * Closes the collection sheet, then in a coroutine focuses the text field and shows the keyboard.
 */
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

/**
 * Puts the caret after the last character. "abc" gives TextRange(3), so restored or loaded text
 * can be continued at its end.
 */
internal fun String.asEditorValue(): TextFieldValue {
    return TextFieldValue(text = this, selection = TextRange(length))
}

// Maps a drag offset on the three-column image grid to the cell under the dragged item's center.
internal fun calculateDragTargetIndex(
    startIndex: Int,
    dragOffset: Offset,
    itemSizePx: Float,
    gridSpacingPx: Float,
    maxIndex: Int
): Int {
    // An index range of zero or less, or a non-positive size or step, leaves the item where it
    // started.
    if (maxIndex <= 0 || itemSizePx <= 0f) return startIndex
    val stepPx = itemSizePx + gridSpacingPx
    if (stepPx <= 0f) return startIndex

    val startColumn = startIndex % 3
    val startRow = startIndex / 3
    val centerOffsetPx = itemSizePx / 2f
    val targetX = startColumn * stepPx + centerOffsetPx + dragOffset.x
    // Worked example: itemSizePx 100 and gridSpacingPx 10 give a step of 110. Dragging index 4
    // (column 1, row 1) by (120, 0) puts the centre at x = 110 + 50 + 120 = 280 and y = 160, so
    // column 2, row 1, which is index 5.
    val targetY = startRow * stepPx + centerOffsetPx + dragOffset.y
    // Columns are clamped to 0..2, rows only from below, and the final clamp to maxIndex catches
    // drops past the last item. Example: with maxIndex 4, row 3 column 0 (index 9) becomes 4.
    // Truncation toward zero maps small negative positions to row or column 0.
    val targetColumn = (targetX / stepPx).toInt().coerceIn(0, 2)
    val targetRow = (targetY / stepPx).toInt().coerceAtLeast(0)
    return (targetRow * 3 + targetColumn).coerceIn(0, maxIndex)
}

// Returns the upload shown in a grid cell while an item is dragged from startIndex to targetIndex;
// null marks the cell the dragged item will occupy.
fun mapUploadIndexForGridCell(gridCellIndex: Int, startIndex: Int, targetIndex: Int): Int? {
    // Example: start 1, target 3. Cell 3 is left empty, cells 1 and 2 show uploads 2 and 3, and
    // cells 0 and 4 show their own. When target equals start, no cell is empty.
    if (gridCellIndex == targetIndex && targetIndex != startIndex) return null
    return when {
        startIndex < targetIndex && gridCellIndex in startIndex until targetIndex -> gridCellIndex + 1
        startIndex > targetIndex && gridCellIndex in (targetIndex + 1)..startIndex -> gridCellIndex - 1
        else -> gridCellIndex
    }
}

/**
 * Moves one element so that it ends at index to; equal or out-of-range indices do nothing.
 * Example: [a, b, c, d].move(0, 2) removes a, leaving [b, c, d], then inserts it at 2 for [b, c,
 * a, d], which matches what mapUploadIndexForGridCell shows during the drag.
 */
fun <T> MutableList<T>.move(from: Int, to: Int) {
    if (from == to || from !in indices || to !in indices) return
    add(to, removeAt(from))
}

/**
 * Replaces every composer holder with the stored draft item, including its clientId, payload,
 * version and cloud oid. The next saveDraft therefore compares against this draft and uses its
 * version. It also bumps composerGeneration and clears pending edits and any failure flag.
 */
private fun restoreLocalDraft(
    isPro: Boolean,
    diaryRepository: DiaryRepository,
    imageUploads: androidx.compose.runtime.snapshots.SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    composerGeneration: MutableLongState,
    hasUnsavedUserEdits: MutableState<Boolean>,
    content: MutableState<TextFieldValue>,
    socialEnabled: State<Boolean>,
    audience: MutableState<DiaryAudience>,
    audienceTouched: MutableState<Boolean>,
    genderFilter: MutableState<GenderFilter>,
    selectedCollectionOids: MutableState<Set<String>>,
    imageArchive: sg.weltevio.next.data.local.DiaryDraftImageArchive,
    localDraftClientId: MutableState<String?>,
    lastSavedPayload: MutableState<DiaryDraft?>,
    lastSavedVersion: MutableState<Long?>,
    cloudDraftOid: MutableState<String?>,
    localSaveFailed: MutableState<Boolean>,
    cloudSyncStatus: MutableState<String?>,
    item: sg.weltevio.next.data.local.LocalDiaryDraft,
) {
    composerGeneration.value += 1L
    hasUnsavedUserEdits.value = false
    content.value = item.draft.content.asEditorValue()
    // A stored audience is kept only while socialEnabled is true; otherwise every audience is closed. A
    // draft with no audience gets the same default as a fresh composer.
    audience.value = (item.draft.audience?.let { if (socialEnabled.value) it else DiaryAudience.allClosed() }
        ?: DiaryAudienceDefaults.beforeLoad(
            isPro,
            socialEnabled.value,
            diaryRepository.cachedDefaultAudience(),
        ))
    // Marked as touched so the server default arriving in the editor's LaunchedEffect sees a
    // chosen audience. onCloudDraftResult clears it again for a new empty draft.
    audienceTouched.value = true
    genderFilter.value = item.draft.genderFilter
    selectedCollectionOids.value = item.draft.collectionOids.toSet()
    imageUploads.clear()
    imageUploads.addAll(
        (item.draft.localImages.ifEmpty {
            item.draft.images.map {
                sg.weltevio.next.data.local.LocalDiaryImage(
                    id = UUID.randomUUID().toString(),
                    remoteImage = it,
                )
            }
        }).map {
            // Each item gets a fresh upload id but keeps the stored image id in imageId. An
            // archive key points localUri at the archived file. Items with a remote image start at
            // progress 1f, others at 0f.
            DiaryImageUploadItem(
                id = UUID.randomUUID().toString(),
                localUri = it.archiveKey?.let { key -> Uri.fromFile(imageArchive.file(key)) },
                remoteImage = it.remoteImage,
                archiveKey = it.archiveKey,
                mimeType = it.mimeType,
                remoteClientId = it.remoteClientId,
                progress = if (it.remoteImage != null) 1f else 0f,
                imageId = it.id,
            )
        },
    )
    localDraftClientId.value = item.clientId
    lastSavedPayload.value = item.draft
    lastSavedVersion.value = item.localVersion
    cloudDraftOid.value = item.cloudOid
    localSaveFailed.value = false
    // A pending publication attempt takes precedence over a cloud conflict in the status text.
    cloudSyncStatus.value = when {
        draftStore.drafts.publicationAttempt(item.clientId) != null -> "上次发布结果待确认，请先核对已发布动态；草稿已保留"
        item.cloudConflictRevision != null -> "云端另有版本，已保留两份；继续编辑会另存为新草稿"
        else -> "本机已保存"
    }
}

/**
 * Returns the composer to an empty state with no draft id, so the next save creates a draft only
 * once there is text or an image. audienceTouched is cleared and the audience falls back to the
 * cached default.
 */
internal fun resetComposer(
    isPro: Boolean,
    diaryRepository: DiaryRepository,
    imageUploads: androidx.compose.runtime.snapshots.SnapshotStateList<DiaryImageUploadItem>,
    draftStore: DiaryDraftStore,
    composerGeneration: MutableLongState,
    hasUnsavedUserEdits: MutableState<Boolean>,
    audienceTouched: MutableState<Boolean>,
    content: MutableState<TextFieldValue>,
    socialEnabled: State<Boolean>,
    audience: MutableState<DiaryAudience>,
    genderFilter: MutableState<GenderFilter>,
    selectedCollectionOids: MutableState<Set<String>>,
    localDraftClientId: MutableState<String?>,
    lastSavedPayload: MutableState<DiaryDraft?>,
    lastSavedVersion: MutableState<Long?>,
    cloudDraftOid: MutableState<String?>,
    cloudSyncStatus: MutableState<String?>,
    localSaveFailed: MutableState<Boolean>,
    cloudDraftCount: MutableIntState,
) {
    composerGeneration.value += 1L
    hasUnsavedUserEdits.value = false
    audienceTouched.value = false
    content.value = TextFieldValue()
    audience.value = DiaryAudienceDefaults.beforeLoad(
        isPro,
        socialEnabled.value,
        diaryRepository.cachedDefaultAudience(),
    )
    genderFilter.value = GenderFilter.NONE
    imageUploads.clear()
    selectedCollectionOids.value = emptySet()
    localDraftClientId.value = null
    lastSavedPayload.value = null
    lastSavedVersion.value = null
    cloudDraftOid.value = null
    cloudSyncStatus.value = null
    localSaveFailed.value = false
    // The count is read back from the store after the reset.
    cloudDraftCount.intValue = draftStore.listDrafts().size
}

/**
 * Sets the draft count from local storage at once. Then, in a coroutine, it refreshes from the
 * cloud and sets the count again.
 */
private fun loadCloudDrafts(
    scope: CoroutineScope,
    draftStore: DiaryDraftStore,
    draftCount: MutableIntState,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    localDraftClientId: MutableState<String?>,
    cloudDraftOid: MutableState<String?>,
) {
    draftCount.intValue = draftStore.listDrafts().size
    scope.launch {
        draftSync.refresh(ownerId)
        draftCount.intValue = draftStore.listDrafts().size
        val clientId = localDraftClientId.value
        // clientId is read after the refresh, so the cloud oid belongs to whichever draft is open
        // at that moment, and it becomes null when none is open.
        cloudDraftOid.value = clientId?.let(draftStore::getDraft)?.cloudOid
    }
}

/**
 * Applies the drafts screen's answer. For continue with an oid, it saves the current draft and
 * restores the chosen one. For new, or when the open draft was deleted on that screen, it saves
 * the current draft, then creates and restores an empty one. A store exception marks a local
 * failure; afterwards the count is refreshed, a sync is requested and the text field is refocused.
 */
private fun onCloudDraftResult(
    draftStore: DiaryDraftStore,
    isPro: Boolean,
    diaryRepository: DiaryRepository,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    scope: CoroutineScope,
    isPublishing: MutableState<Boolean>,
    localDraftClientId: MutableState<String?>,
    isEditMode: Boolean,
    imageUploads: androidx.compose.runtime.snapshots.SnapshotStateList<DiaryImageUploadItem>,
    hasUnsavedUserEdits: MutableState<Boolean>,
    hasRestoredLocalDraft: MutableState<Boolean>,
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
    composerGeneration: MutableLongState,
    socialEnabled: State<Boolean>,
    audienceTouched: MutableState<Boolean>,
    imageArchive: sg.weltevio.next.data.local.DiaryDraftImageArchive,
    focusRequester: androidx.compose.ui.focus.FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    result: ActivityResult,
) {
    // Cancelled results, and results that arrive while publishing, leave the composer untouched.
    if (result.resultCode != Activity.RESULT_OK || isPublishing.value) return
    val data = result.data
    val action = data?.getStringExtra("cloud_draft_result_action")
    val oid = data?.getStringExtra("cloud_draft_result_oid")
    val currentClientId = localDraftClientId.value
    // The open draft was removed on the drafts screen, so there is nothing to save first.
    val currentDeleted = currentClientId != null && draftStore.getDraft(currentClientId) == null
    // Reports true for a deleted draft without saving it; otherwise the result of saveDraft.
    val saveCurrent = {
        currentDeleted || saveDraft(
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
            cloudDraftCount,
        )
    }
    try {
        when {
            action == "continue" && oid != null -> {
                // A failed save returns early, skipping the count, sync and refocus below.
                if (!saveCurrent()) return
                val item = draftStore.getDraft(oid)
                // If the chosen draft is gone and the open one was deleted, the composer is reset.
                // If only the chosen one is gone, nothing changes.
                if (item != null) {
                    // Makes the chosen draft the store's selected one before its contents are
                    // loaded.
                    draftStore.selectDraft(oid)
                    restoreLocalDraft(
                        isPro,
                        diaryRepository,
                        imageUploads,
                        draftStore,
                        composerGeneration,
                        hasUnsavedUserEdits,
                        content,
                        socialEnabled,
                        audience,
                        audienceTouched,
                        genderFilter,
                        selectedCollectionOids,
                        imageArchive,
                        localDraftClientId,
                        lastSavedPayload,
                        lastSavedVersion,
                        cloudDraftOid,
                        localSaveFailed,
                        cloudSyncStatus,
                        item,
                    )
                } else if (currentDeleted) {
                    resetComposer(
                        isPro,
                        diaryRepository,
                        imageUploads,
                        draftStore,
                        composerGeneration,
                        hasUnsavedUserEdits,
                        audienceTouched,
                        content,
                        socialEnabled,
                        audience,
                        genderFilter,
                        selectedCollectionOids,
                        localDraftClientId,
                        lastSavedPayload,
                        lastSavedVersion,
                        cloudDraftOid,
                        cloudSyncStatus,
                        localSaveFailed,
                        cloudDraftCount,
                    )
                }
            }
            // Reached for new, or when the open draft was deleted and the answer was not continue
            // with an oid.
            action == "new" || currentDeleted -> {
                if (!saveCurrent()) return
                // The new draft is written at once with empty text, no images and the cached
                // default audience, so it has a clientId and a version before it is restored.
                val item = draftStore.saveDraft(null, DiaryDraft("", emptyList(), DiaryAudienceDefaults.beforeLoad(isPro, socialEnabled.value, diaryRepository.cachedDefaultAudience())))
                restoreLocalDraft(
                    isPro,
                    diaryRepository,
                    imageUploads,
                    draftStore,
                    composerGeneration,
                    hasUnsavedUserEdits,
                    content,
                    socialEnabled,
                    audience,
                    audienceTouched,
                    genderFilter,
                    selectedCollectionOids,
                    imageArchive,
                    localDraftClientId,
                    lastSavedPayload,
                    lastSavedVersion,
                    cloudDraftOid,
                    localSaveFailed,
                    cloudSyncStatus,
                    item,
                )
                // restoreLocalDraft marks the audience as touched; clearing it returns this empty
                // draft to the untouched state a fresh composer has.
                audienceTouched.value = false
            }
        }
    } catch (_: Exception) {
        // Same failure state and status that saveDraft sets when storing throws.
        localSaveFailed.value = true
        cloudSyncStatus.value = "本机保存失败，请保留此页面并重试"
    }
    // Runs for every result that gets this far, including after an exception.
    cloudDraftCount.intValue = draftStore.listDrafts().size
    draftSync.requestSync(ownerId)
    scope.launch {
        focusRequester.requestFocus()
        keyboardController?.show()
    }
}

/**
 * Registers a lifecycle observer within the DisposableEffect. On pause it saves the draft unless
 * publishing, and on resume it asks for a sync.
 */
private fun observeLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    isPublishing: MutableState<Boolean>,
    saveOnPause: State<() -> Boolean>,
    scope: DisposableEffectScope,
) = scope.run {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE && isPublishing.value.not()) {
            saveOnPause.value()
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            draftSync.requestSync(ownerId)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // On dispose the observer is removed and one last save runs, which covers the composer leaving
    // composition without a pause; saveDraft returns early while publishing.
    onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        saveOnPause.value()
    }
}

/**
 * Opens the membership page from the editor only when requested is true, hiding the keyboard and
 * clearing focus first.
 */
internal fun openProPaywall(
    requested: Boolean,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    context: Context,
) {
    if (requested.not()) return
    keyboardController?.hide()
    focusManager.clearFocus()
    ProActivity.open(context, MembershipEntrySource.DIARY_EDITOR)
}
