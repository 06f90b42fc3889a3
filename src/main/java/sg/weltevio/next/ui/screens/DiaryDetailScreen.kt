package sg.weltevio.next.ui.screens

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.ui.components.CommentComposer
import sg.weltevio.next.ui.components.DiaryAudienceSheet
import sg.weltevio.next.ui.components.EditDiaryInfoBottomSheet
import sg.weltevio.next.ui.components.rememberCommentComposer

/**
 * Diary detail screen. It shows a cached preview immediately, then loads the full diary with its
 * comments and loves. It also hosts the owner actions (more sheet, delete, audience, info edit,
 * collections) and comment deletion.
 */
@Composable
fun DiaryDetailScreen(
    diaryOid: String,
    collectionOid: String? = null,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    chatRepository: ChatRepository,
    onNavigateToUserProfile: (String) -> Unit,
    onNavigateBack: () -> Unit
) {
    // The cache is read synchronously during composition so the first frame can already show the
    // diary. It is read again only when diaryOid or the repository changes.
    val instantDiary = remember(diaryOid, diaryRepository) {
        diaryRepository.getCachedDiaryForDetail(diaryOid)
    }
    // Keyed on diaryOid, so opening another diary resets this to that diary's preview. Comments
    // and loves stay empty until loadData fills them.
    val diaryInfoState = remember(diaryOid) {
        mutableStateOf(instantDiary?.let { DiaryInfo(diary = it, allComments = emptyList(), loves = emptyList()) })
    }
    val diaryInfo by diaryInfoState
    // The spinner is shown only when there is no cached preview. A cached diary is displayed at
    // once while loadData refreshes it.
    val isLoadingState = remember(diaryOid) { mutableStateOf(instantDiary == null) }
    // Tells loadData that the current diaryInfo came from the cache rather than a full load.
    val cachedPreviewOwnedState = remember(diaryOid) { mutableStateOf(instantDiary != null) }
    // Not keyed on diaryOid. It starts from the navigation argument and is then overwritten by a
    // successful comment send.
    var appliedCollectionOid by remember { mutableStateOf(collectionOid) }
    var showMoreSheet by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Some flags and sets are kept as State holders rather than delegated vars so helper functions
    // outside this composable can write them directly.
    val showEditInfoSheetState = remember { mutableStateOf(false) }
    var showEditInfoSheet by showEditInfoSheetState
    var showAudienceSheet by remember { mutableStateOf(false) }
    val showCollectionSheetState = remember { mutableStateOf(false) }
    val showCollectionSheet by showCollectionSheetState
    val relatedCollectionPageState = remember { mutableStateOf<DiaryCollectionPage?>(null) }
    val relatedCollectionPage by relatedCollectionPageState
    val selectedCollectionOidsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selectedCollectionOids by selectedCollectionOidsState
    val originalCollectionOidsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Both sheets skip the half-expanded stop and open at full height.
    val moreSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val collectionSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var commentToDelete by remember { mutableStateOf<Comment?>(null) }
    val isDeletingCommentState = remember { mutableStateOf(false) }
    val isDeletingComment by isDeletingCommentState

    val currentUser by authRepository.currentUser.collectAsState(initial = null)
    val socialEnabled by authRepository.socialEnabled.collectAsState(initial = true)
    val hapticFeedback = LocalHapticFeedback.current

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val commentComposerFocusRequester = remember { FocusRequester() }

    // Compares owner and user oids as nullable values, so this is recalculated once the diary or
    // the user arrives.
    val isOwner = diaryInfo?.diary?.ownerOid == currentUser?.oid
    // Before the diary loads, a missing audience counts as all open, so isAudienceOpen starts as
    // true.
    val audienceValue = diaryInfo?.diary?.audience ?: DiaryAudience.allOpen()
    val isPro = currentUser?.isPro() == true
    val isAudienceOpen = !audienceValue.isAllClosed()
    val isPinned = diaryInfo?.diary?.isPinned == true
    val replyReturnUserOid = currentUser?.oid
    val replyReturnDiaryOwnerOid = diaryInfo?.diary?.ownerOid.orEmpty()

    val commentComposer = rememberCommentComposer(
        chatRepository = chatRepository,
        replyReturnUserOid = replyReturnUserOid,
        replyReturnDiaryOwnerOid = replyReturnDiaryOwnerOid,
        replyReturnDiaryOid = diaryOid,
        onSuccess = { oid ->
            appliedCollectionOid = if (oid.isBlank()) null else oid
            loadData(scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context, cachedPreviewOwnedState)
        }
    )
    val isCommentSending = commentComposer.isSending

    // Only RESULT_OK triggers a reload. A cancelled edit leaves the shown diary untouched.
    val editDiaryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadData(scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context, cachedPreviewOwnedState)
        }
    }

    LaunchedEffect(diaryOid) {
        loadData(scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context, cachedPreviewOwnedState)
    }

    // Keyed on the reply target's oid, so focus and the keyboard are requested each time a
    // different comment is chosen. Clearing the target reruns this without doing anything.
    LaunchedEffect(commentComposer.replyTarget?.oid) {
        if (commentComposer.replyTarget != null) {
            commentComposerFocusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            DiaryDetailTopBar(
                onNavigateBack = onNavigateBack,
                scope = scope,
                context = context,
                isOwner = isOwner,
                currentUser = currentUser,
                diaryInfo = diaryInfo,
                onMoreClick = { showMoreSheet = true }
            )
        },
        bottomBar = {
            CommentComposer(
                composer = commentComposer,
                socialEnabled = socialEnabled,
                isSending = isCommentSending,
                collectionOid = appliedCollectionOid,
                isOwner = isOwner,
                focusRequester = commentComposerFocusRequester
            )
        }
    ) { padding ->
        DiaryDetailScreenContent(
            padding = padding,
            isLoadingState = isLoadingState,
            diaryInfoState = diaryInfoState,
            collectionOid = collectionOid,
            appliedCollectionOid = appliedCollectionOid,
            clipboardManager = clipboardManager,
            context = context,
            hapticFeedback = hapticFeedback,
            scope = scope,
            chatRepository = chatRepository,
            diaryOid = diaryOid,
            diaryRepository = diaryRepository,
            cachedPreviewOwnedState = cachedPreviewOwnedState,
            onNavigateToUserProfile = onNavigateToUserProfile,
            socialEnabled = socialEnabled,
            currentUser = currentUser,
            onDeleteComment = { commentToDelete = it },
            isCommentSending = isCommentSending,
            commentComposer = commentComposer
        )
    }

    if (showMoreSheet) {
        ModalBottomSheet(
            onDismissRequest = { showMoreSheet = false },
            sheetState = moreSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            DiaryMoreSheetContent(
                isAudienceOpen = isAudienceOpen,
                isPinned = isPinned,
                hapticFeedback = hapticFeedback,
                scope = scope,
                diaryRepository = diaryRepository,
                diaryOid = diaryOid,
                diaryInfoState = diaryInfoState,
                context = context,
                isPro = isPro,
                editDiaryLauncher = editDiaryLauncher,
                onDismiss = { showMoreSheet = false },
                onShowEditInfo = { showEditInfoSheet = true },
                onShowAudience = { showAudienceSheet = true },
                socialEnabled = socialEnabled,
                selectedCollectionOidsState = selectedCollectionOidsState,
                originalCollectionOidsState = originalCollectionOidsState,
                relatedCollectionPageState = relatedCollectionPageState,
                showCollectionSheetState = showCollectionSheetState,
                onShowDeleteDialog = { showDeleteDialog = true }
            )
        }
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                DeleteDiaryConfirmButton(
                    scope = scope,
                    diaryRepository = diaryRepository,
                    diaryOid = diaryOid,
                    context = context,
                    onNavigateBack = onNavigateBack,
                    onDone = { showDeleteDialog = false }
                )
            },
            dismissButton = {
                DeleteDiaryDismissButton(onClick = { showDeleteDialog = false })
            },
            title = { DeleteDiaryDialogTitle() },
            text = { DeleteDiaryDialogText(isPro = isPro) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    if (showAudienceSheet) {
        DiaryAudienceSheet(
            audienceValue,
            { audience ->
                updateDiaryAudience(
                    scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context,
                    cachedPreviewOwnedState, audience
                )
            },
            { showAudienceSheet = false },
            rememberModalBottomSheetState()
        )
    }

    // Only non-Pro users get this sheet, and its action leads to the upgrade flow. For Pro users,
    // setting the flag shows nothing here.
    if (showEditInfoSheet && !isPro) {
        EditDiaryInfoBottomSheet(
            { showEditInfoSheet = false },
            { openEditInfoUpgrade(context, showEditInfoSheetState) }
        )
    }

    if (showCollectionSheet) {
        DiaryCollectionPickerSheet(
            diaryRepository,
            relatedCollectionPage,
            selectedCollectionOids,
            { selectedCollectionOids = it },
            { loadCollections(scope, diaryRepository, relatedCollectionPageState, selectedCollectionOidsState, context) },
            { ProActivity.open(context, MembershipEntrySource.DIARY_EDITOR_COLLECTIONS) },
            {
                // Closing the picker goes through dismissCollectionSheet, which receives both the
                // original and the edited selection along with diaryInfoState.
                dismissCollectionSheet(
                    scope, showCollectionSheetState, selectedCollectionOidsState, originalCollectionOidsState,
                    relatedCollectionPageState, diaryRepository, diaryOid, context, diaryInfoState
                )
            },
            collectionSheetState
        )
    }

    // The delete dialog shows only while social features are on. If they are turned off with a
    // comment pending, commentToDelete is kept and the dialog comes back when they are turned on
    // again.
    if (socialEnabled) {
        commentToDelete?.let { comment ->
            AlertDialog(
                onDismissRequest = {
                    if (!isDeletingComment) {
                        commentToDelete = null
                    }
                },
                confirmButton = {
                    DeleteCommentConfirmButton(
                        scope = scope,
                        chatRepository = chatRepository,
                        diaryOid = diaryOid,
                        comment = comment,
                        context = context,
                        isLoadingState = isLoadingState,
                        diaryRepository = diaryRepository,
                        diaryInfoState = diaryInfoState,
                        cachedPreviewOwnedState = cachedPreviewOwnedState,
                        isDeletingCommentState = isDeletingCommentState,
                        onDone = { commentToDelete = null }
                    )
                },
                dismissButton = {
                    DeleteCommentDismissButton(
                        isDeleting = isDeletingComment,
                        onClick = { commentToDelete = null }
                    )
                },
                title = { DeleteCommentDialogTitle() },
                text = { DeleteCommentDialogText() },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}
