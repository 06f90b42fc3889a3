/*
 * Renders a single diary entry with its likes and comments, plus the owner's menu, sheets and
 * dialogs for editing, audience, collections and deletion. DiaryDetailScreen creates every piece
 * of screen state as a MutableState holder. It passes the holders themselves, not their values, to
 * child composables and to the top-level helper functions, and those write results back into them.
 * Data arrives by loadData, which the screen calls on entry, after a comment is sent and after a
 * successful edit. Collection changes follow a fixed sequence: openCollectionSheet snapshots the
 * current selection, and onCollectionSheetDismissed saves only when the selection differs from
 * that snapshot. The file also holds the loading skeletons, the likes list and the comment list
 * used by the screen body.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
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
import sg.weltevio.next.ui.components.DiaryCardDeleteDialogTitle
import sg.weltevio.next.ui.components.EditDiaryInfoBottomSheet
import sg.weltevio.next.ui.components.rememberCommentComposer
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.domain.model.CommentReplyTarget
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.domain.model.Like
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.theme.wqyMicrohei
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import java.text.SimpleDateFormat
import java.util.Locale
import android.widget.Toast
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Entry composable for one diary. diaryOid picks the diary. A non-null commentOid starts the
 * screen with that comment highlighted and scrolled to. The three repositories are handed down to
 * children and helpers rather than used only here, and the two callbacks leave the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiaryDetailScreen(
    diaryOid: String,
    commentOid: String? = null,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    chatRepository: ChatRepository,
    onNavigateToUserProfile: (String) -> Unit,
    onNavigateBack: () -> Unit
) {
    // Cached copy of the diary for an instant first frame. It is recomputed only when diaryOid or
    // the repository instance changes, so later cache updates do not flow in through this value.
    val instantDiary = remember(diaryOid, diaryRepository) {
        diaryRepository.getCachedDiaryForDetail(diaryOid)
    }
    // Keyed on diaryOid, so moving to another diary drops the old content. A cached diary is
    // wrapped with empty likes and comments, which stay empty until loadData replaces the whole
    // DiaryInfo.
    val diaryInfoState = remember(diaryOid) {
        mutableStateOf(instantDiary?.let { DiaryInfo(diary = it, likes = emptyList(), comments = emptyList()) })
    }
    val diaryInfo by diaryInfoState
    // The full loading state starts true only when nothing was cached; with a cached copy the
    // diary is shown at once.
    val isLoadingState = remember(diaryOid) { mutableStateOf(instantDiary == null) }
    // Passed on as isInitialSocialLoading. It starts true exactly when the diary came from cache,
    // that is, when the likes and comments shown are only the empty placeholders and not real
    // data.
    val cachedPreviewOwnedState = remember(diaryOid) { mutableStateOf(instantDiary != null) }
    // Seeded from commentOid once and not keyed. A later change of the commentOid argument does
    // not reset it; only the comment composer's onSuccess rewrites it here.
    val highlightedCommentOidState = remember { mutableStateOf(commentOid) }
    var highlightedCommentOid by highlightedCommentOidState
    // Each sheet and dialog below is shown while its Boolean holder is true. Children receive the
    // holders, so they can close themselves or open one another, as the menu does for the edit,
    // audience, collection and delete views.
    val showMoreSheetState = remember { mutableStateOf(false) }
    var showMoreSheet by showMoreSheetState
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    val showEditInfoSheetState = remember { mutableStateOf(false) }
    var showEditInfoSheet by showEditInfoSheetState
    val showAudienceSheetState = remember { mutableStateOf(false) }
    var showAudienceSheet by showAudienceSheetState
    val showCollectionSheetState = remember { mutableStateOf(false) }
    val showCollectionSheet by showCollectionSheetState
    // A null page means collections are not loaded yet. openCollectionSheet sets it back to null
    // before each fetch, so a stale list from an earlier opening is never shown.
    val relatedCollectionPageState = remember { mutableStateOf<DiaryCollectionPage?>(null) }
    val relatedCollectionPage by relatedCollectionPageState
    // The live selection in the collection picker. On dismiss it is compared with
    // originalCollectionOidsState, the snapshot taken on opening, to decide whether anything must
    // be saved.
    val selectedCollectionOidsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selectedCollectionOids by selectedCollectionOidsState
    val originalCollectionOidsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Both sheets skip the half-open state and open fully or not at all.
    val moreSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val collectionSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null value opens the delete-comment confirmation for that comment; setting it back to
    // null closes the dialog.
    val commentToDeleteState = remember { mutableStateOf<Comment?>(null) }
    var commentToDelete by commentToDeleteState
    // While true, outside taps cannot dismiss the delete-comment dialog, so a request in flight
    // keeps its dialog.
    val isDeletingCommentState = remember { mutableStateOf(false) }
    val isDeletingComment by isDeletingCommentState

    // The user is null until the flow first emits, so isOwner and isPro read false during that
    // window.
    val currentUserState = authRepository.currentUser.collectAsState(initial = null)
    val currentUser by currentUserState
    // Social features are assumed on until the flow says otherwise, so the comment delete dialog
    // is not hidden on the first frame.
    val socialEnabledState = authRepository.socialEnabled.collectAsState(initial = true)
    val socialEnabled by socialEnabledState
    val hapticFeedback = LocalHapticFeedback.current

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val commentComposerFocusRequester = remember { FocusRequester() }

    // The non-null check on the user oid keeps a missing user and a missing diary owner, both
    // null, from counting as a match.
    val isOwner = currentUser?.oid != null && diaryInfo?.diary?.ownerOid == currentUser?.oid
    // When the diary is not loaded, the audience is treated as all-open, so isAudienceOpen starts
    // true.
    val audienceValue = diaryInfo?.diary?.audience ?: DiaryAudience.allOpen()
    val isPro = currentUser?.isPro == true
    val isAudienceOpen = !audienceValue.isAllClosed
    val isPinned = diaryInfo?.diary?.isPinned == true
    val replyReturnUserOid = currentUser?.oid
    // An empty string stands in when the diary has not loaded yet, so the composer always gets a
    // non-null owner value.
    val replyReturnDiaryOwnerOid = diaryInfo?.diary?.ownerOid.orEmpty()

    // The composer sends new comments and replies through chatRepository. On success a blank
    // returned oid clears the highlight and any other oid highlights the new comment. The full
    // reload then fetches the comment list that contains it.
    val commentComposer = rememberCommentComposer(
        repository = chatRepository,
        ownerOid = replyReturnUserOid,
        diaryOwnerOid = replyReturnDiaryOwnerOid,
        diaryOid = diaryOid,
        onSuccess = { oid ->
            highlightedCommentOid = if (oid.isBlank()) null else oid
            loadData(scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context, cachedPreviewOwnedState)
        }
    )
    val isCommentSending = commentComposer.isSending

    // Reloads only when the edit activity reports RESULT_OK. Cancelling the edit leaves the shown
    // diary as it is.
    val editDiaryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadData(scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context, cachedPreviewOwnedState)
        }
    }

    // Runs on first composition and whenever diaryOid changes. loadData launches its request on
    // the screen's own scope, not on this effect's coroutine.
    LaunchedEffect(diaryOid) {
        loadData(scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context, cachedPreviewOwnedState)
    }

    // Keyed on the reply target's oid, so choosing another comment to reply to refocuses the
    // input. Clearing the target changes the key but does nothing, because of the null check.
    LaunchedEffect(commentComposer.replyTarget?.oid) {
        if (commentComposer.replyTarget != null) {
            commentComposerFocusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // The comment composer is the bottom bar and the diary body fills the content slot. Both read
    // the same highlight and social-enabled holders, so a highlight change shows in both places.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            DiaryTopAppBar(
                onNavigateBack = onNavigateBack,
                scope = scope,
                context = context,
                isMyDiary = isOwner,
                currentUser = currentUserState,
                diaryInfo = diaryInfoState,
                showMenu = showMoreSheetState
            )
        },
        bottomBar = {
            DiaryDetailSurface(
                commentComposer = commentComposer,
                socialEnabled = socialEnabledState,
                replyTarget = commentComposer,
                isSendingComment = isCommentSending,
                initialCommentOid = commentOid,
                highlightedCommentOid = highlightedCommentOidState,
                isMyDiary = isOwner,
                commentPrivate = commentComposer,
                commentFocusRequester = commentComposerFocusRequester,
                commentText = commentComposer
            )
        }
    ) { padding ->
        DiaryDetailScreenBody(
            isLoading = isLoadingState,
            diaryInfo = diaryInfoState,
            initialCommentOid = commentOid,
            highlightedCommentOid = highlightedCommentOidState,
            clipboardManager = clipboardManager,
            context = context,
            haptic = hapticFeedback,
            scope = scope,
            chatRepository = chatRepository,
            diaryOid = diaryOid,
            diaryRepository = diaryRepository,
            isInitialSocialLoading = cachedPreviewOwnedState,
            onNavigateToUserProfile = onNavigateToUserProfile,
            socialEnabled = socialEnabledState,
            currentUser = currentUserState,
            pendingDeleteComment = commentToDeleteState,
            isSendingComment = isCommentSending,
            replyTarget = commentComposer
        )(padding)
    }

    // The "more" menu sheet. The menu content gets the holders for every follow-up sheet and
    // dialog, so it can close itself and open the next one.
    if (showMoreSheet) {
        ModalBottomSheet(
            onDismissRequest = { showMoreSheet = false },
            sheetState = moreSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            DiaryDetailMenuContent(
                isPublic = isAudienceOpen,
                isPinned = isPinned,
                haptic = hapticFeedback,
                scope = scope,
                diaryRepository = diaryRepository,
                diaryOid = diaryOid,
                diaryInfo = diaryInfoState,
                context = context,
                isPro = isPro,
                editDiaryLauncher = editDiaryLauncher,
                showMenu = showMoreSheetState,
                showEditInfoSheet = showEditInfoSheetState,
                showAudienceSheet = showAudienceSheetState,
                socialEnabled = socialEnabledState,
                selectedCollectionOids = selectedCollectionOidsState,
                initialCollectionOids = originalCollectionOidsState,
                collectionPage = relatedCollectionPageState,
                showCollectionSheet = showCollectionSheetState,
                showDeleteConfirmDialog = showDeleteDialogState
            )
        }
    }

    // The diary delete confirmation. DeleteDiaryButton receives onNavigateBack and the dialog
    // holder, so it can close the dialog and leave the screen itself. The notice text differs by
    // isPro.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                DeleteDiaryButton(
                    scope = scope,
                    diaryRepository = diaryRepository,
                    diaryOid = diaryOid,
                    context = context,
                    onNavigateBack = onNavigateBack,
                    showDeleteConfirmDialog = showDeleteDialogState
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }, content = { diaryDetailCancelLabel() })
            },
            title = { DiaryCardDeleteDialogTitle.invoke() },
            text = { DeleteNoticeText(isPro = isPro) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // A new sheet state is remembered each time the sheet enters composition, so it always opens
    // fresh. A chosen audience is applied through onAudienceSelected, which reloads the diary.
    if (showAudienceSheet) {
        DiaryAudienceSheet(
            audienceValue,
            { audience ->
                onAudienceSelected(
                    scope, diaryRepository, diaryOid, isLoadingState, diaryInfoState, context,
                    cachedPreviewOwnedState, audience
                )
            },
            { showAudienceSheet = false },
            rememberModalBottomSheetState()
        )
    }

    // Only non-Pro users see this sheet, which offers the upgrade. For a Pro user the flag can be
    // true and nothing is drawn here.
    if (showEditInfoSheet && !isPro) {
        EditDiaryInfoBottomSheet(
            { showEditInfoSheet = false },
            { onDiaryEditProRequested(context, showEditInfoSheetState) }
        )
    }

    // Callbacks are passed positionally, in order: selection change, reload of collections,
    // upgrade prompt and dismiss. Dismiss is where a changed selection is saved.
    if (showCollectionSheet) {
        DiaryCollectionPickerSheet(
            diaryRepository,
            relatedCollectionPage,
            selectedCollectionOids,
            { selectedCollectionOids = it },
            { loadCollections(scope, diaryRepository, relatedCollectionPageState, selectedCollectionOidsState, context) },
            { ProActivity.open(context, MembershipEntrySource.DIARY_EDITOR_COLLECTIONS) },
            {
                // Closes the sheet and, only when the selection changed, saves it in the
                // background.
                onCollectionSheetDismissed(
                    scope, showCollectionSheetState, selectedCollectionOidsState, originalCollectionOidsState,
                    relatedCollectionPageState, diaryRepository, diaryOid, context, diaryInfoState
                )
            },
            collectionSheetState
        )
    }

    // The delete-comment dialog is suppressed while social features are off. commentToDelete stays
    // set, so the dialog reappears if they are turned back on.
    if (socialEnabled) {
        commentToDelete?.let { comment ->
            AlertDialog(
                onDismissRequest = {
                    if (!isDeletingComment) {
                        // Dismissing clears the pending comment only when no delete is running.
                        commentToDelete = null
                    }
                },
                confirmButton = {
                    DeleteCommentButton(
                        scope = scope,
                        chatRepository = chatRepository,
                        diaryOid = diaryOid,
                        comment = comment,
                        context = context,
                        isLoading = isLoadingState,
                        diaryRepository = diaryRepository,
                        diaryInfo = diaryInfoState,
                        isInitialSocialLoading = cachedPreviewOwnedState,
                        isDeletingComment = isDeletingCommentState,
                        pendingDeleteComment = commentToDeleteState
                    )()
                },
                dismissButton = {
                    CancelCommentButton(
                        isDeletingComment = isDeletingCommentState,
                        pendingDeleteComment = commentToDeleteState
                    )()
                },
                title = { ConfirmDeleteTitle() },
                text = { DeleteWarningText() },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}

/**
 * Read and write accessors for single MutableState or CommentComposer fields. Each one only gets
 * or sets the value it names, with no other effect.
 */
private fun readDiaryInfo(state: MutableState<DiaryInfo?>): DiaryInfo? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun readContentDraft(state: MutableState<String>): String = state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProPromptOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeProPromptOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShareOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeShareOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCollectionSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeCollectionSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCollectionPage(state: MutableState<DiaryCollectionPage?>): DiaryCollectionPage? = state.value

private fun readSelectedCollections(state: MutableState<Set<String>>): Set<String> = state.value

private fun readInitialCollections(state: MutableState<Set<String>>): Set<String> = state.value

private fun readReplyComment(state: MutableState<Comment?>): Comment? = state.value

private fun readAudienceSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeAudienceSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readComposerContent(composer: CommentComposer): String = composer.content

private fun writeComposerContent(composer: CommentComposer, value: String) {
    composer.content = value
}

private fun readReplyTarget(composer: CommentComposer): CommentReplyTarget? = composer.replyTarget

private fun writeReplyTarget(composer: CommentComposer, value: CommentReplyTarget?) {
    composer.replyTarget = value
}

private fun readComposerPrivate(composer: CommentComposer): Boolean = composer.private

private fun writeComposerPrivate(composer: CommentComposer, value: Boolean) {
    composer.private = value
}

/**
 * Callback-friendly wrapper for the diary load. It can be called from non-suspending code such as
 * result handlers and success callbacks.
 */
internal fun loadData(
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    diaryOid: String,
    isLoading: MutableState<Boolean>,
    diaryInfo: MutableState<DiaryInfo?>,
    context: Context,
    isInitialSocialLoading: MutableState<Boolean>
) {
    // Returns right away; isLoading and diaryInfo are only updated later, by the request running
    // inside the coroutine.
    scope.launch {
        // Delegates to the loadData overload that has no scope parameter, inside a coroutine
        // launched on scope. The coroutine lives as long as that scope, not the caller.
        loadData(diaryRepository, diaryOid, isLoading, diaryInfo, context, isInitialSocialLoading)
    }
}

/**
 * Non-suspending wrapper used by the picker's retry callback and by openCollectionSheet. It
 * delegates to the overload that has no scope parameter.
 */
private fun loadCollections(
    scope: CoroutineScope,
    repository: DiaryRepository,
    page: MutableState<DiaryCollectionPage?>,
    selectedIds: MutableState<Set<String>>,
    context: Context
) {
    scope.launch {
        loadCollections(repository, page, selectedIds, context)
    }
}

/**
 * Opens the collection picker in a fixed order: it snapshots the current selection twice, clears
 * the old page, opens the sheet, then starts the fetch. For example, a diary whose collectionOid
 * is "c1" starts with {c1} in both holders. A blank or missing collectionOid gives an empty set.
 */
internal fun openCollectionSheet(
    diary: MutableState<DiaryInfo?>,
    selectedIds: MutableState<Set<String>>,
    initialIds: MutableState<Set<String>>,
    page: MutableState<DiaryCollectionPage?>,
    collectionSheetOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: DiaryRepository,
    context: Context
) {
    // Preselect the collection the diary currently belongs to, if any
    val currentIds = readDiaryInfo(diary)
        ?.diary
        ?.collectionOid
        ?.takeUnless { it.isBlank() }
        ?.let { setOf(it) }
        ?: emptySet()
    // Selected and initial sets start equal, so dismissing without a change saves nothing.
    selectedIds.value = currentIds
    initialIds.value = currentIds
    // Cleared before the fetch so the sheet shows the loading state and not the previous page.
    page.value = null
    writeCollectionSheetOpen(collectionSheetOpen, true)
    loadCollections(scope, repository, page, selectedIds, context)
}

private fun onCollectionSheetDismissed(
    scope: CoroutineScope,
    collectionSheetOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    initialIds: MutableState<Set<String>>,
    page: MutableState<DiaryCollectionPage?>,
    repository: DiaryRepository,
    diaryId: String,
    context: Context,
    diary: MutableState<DiaryInfo?>
) {
    // The sheet is closed before any save, so the save runs after the sheet is gone.
    writeCollectionSheetOpen(collectionSheetOpen, false)
    // Nothing to save when the selection is unchanged
    if (readSelectedCollections(selectedIds) == readInitialCollections(initialIds)) {
        return
    }
    // Only the first selected oid is used, so the diary ends up in at most one collection. An
    // empty selection gives null, for example going from {c1} to {}.
    val selectedId = readSelectedCollections(selectedIds).firstOrNull()
    // The title is looked up in the loaded page. It is null when the page never loaded or does not
    // contain the selected oid.
    val collectionName = readCollectionPage(page)
        ?.collections
        ?.firstOrNull { it.oid == selectedId }
        ?.title
    // The save runs in a coroutine on the given scope. The selection, initial and diary holders
    // are passed in so the update can write its result back into them.
    scope.launch {
        updateDiaryCollections(
            repository,
            diaryId,
            collectionName,
            selectedIds,
            context,
            selectedId,
            diary,
            initialIds
        )
    }
}

/**
 * Builds the audience-change action with the holders it needs to reload the diary, and invokes it
 * at once inside a coroutine on scope.
 */
private fun onAudienceSelected(
    scope: CoroutineScope,
    repository: DiaryRepository,
    diaryId: String,
    isLoading: MutableState<Boolean>,
    diary: MutableState<DiaryInfo?>,
    context: Context,
    isInitialSocialLoading: MutableState<Boolean>,
    newAudience: DiaryAudience
) {
    scope.launch {
        ChangeAudienceAction(
            repository,
            diaryId,
            newAudience,
            scope,
            isLoading,
            diary,
            context,
            isInitialSocialLoading
        )()
    }
}

/**
 * Closes the edit-info sheet before opening the Pro page, so the sheet is not still showing when
 * the user returns.
 */
private fun onDiaryEditProRequested(
    context: Context,
    proPromptOpen: MutableState<Boolean>
) {
    proPromptOpen.value = false
    ProActivity.open(context, MembershipEntrySource.DIARY_EDIT)
}

/**
 * Placeholder for the diary body while the first load runs. It has a short header bar, four text
 * lines (the fourth at 58% width), an image block with a 1.7 aspect ratio and an avatar row.
 */
@Composable
internal fun DiaryDetailSkeleton(modifier: Modifier = Modifier) {
    // One shared translucent fill at 5% alpha for every placeholder block.
    val fill = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
    Column(modifier = modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
        Box(
            modifier = Modifier
                .width(104.dp)
                .height(12.dp)
                .background(fill, RoundedCornerShape(4.dp))
        )
        Spacer(modifier = Modifier.height(24.dp))
        repeat(4) { line ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (line == 3) .58f else 1f)
                    .height(17.dp)
                    .background(fill, RoundedCornerShape(5.dp))
            )
            Spacer(modifier = Modifier.height(11.dp))
        }
        Spacer(modifier = Modifier.height(18.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.7f)
                .background(fill, RoundedCornerShape(10.dp))
        )
        Spacer(modifier = Modifier.height(28.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(fill, CircleShape)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Box(
                modifier = Modifier
                    .width(128.dp)
                    .height(14.dp)
                    .background(fill, RoundedCornerShape(5.dp))
            )
        }
    }
}

// Placeholder skeleton for the diary's social sections.
@Composable
fun DiarySocialSectionsSkeleton(modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
    Column(modifier = modifier) {
        // Two small rows with 20 dp circles, matching the avatar size in LikesSection.
        repeat(2) { index ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (index == 0) 8.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.size(20.dp).background(color, CircleShape))
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .width(if (index == 0) 168.dp else 132.dp)
                        .height(12.dp)
                        .background(color, RoundedCornerShape(4.dp))
                )
            }
        }
        Spacer(Modifier.height(32.dp))
        // Two rows shaped like a comment, with a 36 dp avatar as in CommentAvatar. Each has name,
        // text and time bars, and the first row's widths differ from the second's.
        repeat(2) { index ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (index == 0) 14.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.size(36.dp).background(color, CircleShape))
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(
                        modifier = Modifier
                            .width(if (index == 0) 76.dp else 96.dp)
                            .height(12.dp)
                            .background(color, RoundedCornerShape(4.dp))
                    )
                    Spacer(Modifier.height(7.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(if (index == 0) 0.82f else 0.64f)
                            .height(14.dp)
                            .background(color, RoundedCornerShape(4.dp))
                    )
                    Spacer(Modifier.height(7.dp))
                    Box(
                        modifier = Modifier
                            .width(72.dp)
                            .height(9.dp)
                            .background(color, RoundedCornerShape(3.dp))
                    )
                }
            }
        }
    }
}

// Lists the users who liked a diary post: avatar, name and a line of text
// for each like. Tapping the avatar or name opens the liker's profile.
@Composable
internal fun LikesSection(
    likes: List<Like>,
    authorOid: String,
    authorName: String,
    currentUserOid: String,
    onProfileClick: (String) -> Unit
) {
    // Seeds the profile preview cache before navigating to the liker's profile.
    fun openProfile(like: Like) {
        // The per-like avatar and frame win. The user's own avatar and frame are used only when
        // the like carries none, and the profile's display name is stored rather than user.name.
        UserProfilePreviewStore.put(
            like.user.oid,
            like.user.displayName,
            like.avatarPath ?: like.user.avatarPath,
            like.avatarFrameId ?: like.user.avatarFrameId
        )
        onProfileClick(like.user.oid)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        likes.forEach { like ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarWithFrame(
                    avatarPath = like.avatarPath,
                    displayName = like.user.name,
                    frameId = like.avatarFrameId,
                    size = 20.dp,
                    onClick = { openProfile(like) }
                )
                Spacer(modifier = Modifier.width(8.dp))
                // isMe picks the label in front of the suffix. The viewer's own likes show a fixed
                // label instead of a clickable name, so they cannot open a profile from that text.
                val isMe = like.user.oid == currentUserOid
                val isAuthorMe = authorOid == currentUserOid
                if (isMe) {
                    Text(
                        text = "你",
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                        fontFamily = wqyMicrohei,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                } else {
                    Text(
                        text = like.user.name,
                        modifier = Modifier.clickable { openProfile(like) },
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                        fontFamily = wqyMicrohei,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                // isMe is checked first. When the viewer liked their own diary, the author-name
                // wording is used, not the second form. The second form appears only when someone
                // else liked the viewer's diary.
                val suffix = when {
                    isMe -> "点亮了 $authorName 的动态"
                    isAuthorMe -> "点亮了你的动态"
                    else -> "点亮了 $authorName 的动态"
                }
                Text(
                    text = suffix,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            }
        }
    }
}

// Comment list: each row shows avatar, author, reply text, timestamp and actions.
// The highlighted comment is marked and scrolled into view.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CommentsSection(
    comments: List<Comment>,
    currentUserOid: String,
    diaryOwnerOid: String,
    onUserClick: (String) -> Unit,
    highlightedOid: String?,
    onDeleteComment: (Comment) -> Unit,
    onReplyComment: (Comment) -> Unit,
    onReplyTargetClick: (String) -> Unit
) {
    // One requester per comment oid, rebuilt when the list changes. If oids repeat, associate
    // keeps the last, and those rows share one requester.
    val requesters = remember(comments) { comments.associate { it.oid to BringIntoViewRequester() } }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Reruns when the highlight or the list changes, so a highlighted comment that arrives only
    // after a reload is still scrolled to. An oid not in the list is ignored.
    LaunchedEffect(highlightedOid, comments) {
        highlightedOid?.let { oid -> if (comments.any { it.oid == oid }) requesters[oid]?.bringIntoView() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        comments.forEach { comment ->
            val canDelete = comment.user.oid == currentUserOid || diaryOwnerOid == currentUserOid
            val isHighlighted = highlightedOid == comment.oid
            val primary = MaterialTheme.colorScheme.primary
            val onSurface = MaterialTheme.colorScheme.onSurface
            val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
            Row(
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requesters.getValue(comment.oid)).padding(vertical = 2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A highlighted comment gets a rounded 3 dp bar in the primary color at its left
                // edge.
                if (isHighlighted) {
                    Box(Modifier.padding(top = 2.dp).width(3.dp).height(38.dp).background(primary, RoundedCornerShape(999.dp)))
                    Spacer(Modifier.width(8.dp))
                }
                CommentAvatar(
                    comment.user.name,
                    comment.avatarPath,
                    comment.avatarFrameId,
                    {
                        // Seeds the preview cache before navigation. The same step appears on the
                        // name tap below.
                        UserProfilePreviewStore.put(comment.user.oid, comment.user.name, comment.avatarPath, comment.avatarFrameId)
                        onUserClick(comment.user.oid)
                    }
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(comment.user.name,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 13.sp), color = onSurface,
                        fontFamily = wqyMicrohei,
                        modifier = Modifier.clickable {
                            UserProfilePreviewStore.put(comment.user.oid, comment.user.name, comment.avatarPath, comment.avatarFrameId)
                            onUserClick(comment.user.oid)
                        })
                    Spacer(Modifier.height(2.dp))
                    val replyPrefix = "回复 "
                    // A reply is drawn with a prefix, the target name and the content, all in one
                    // annotated string. commentContent is the same text in plain form, used for
                    // copying.
                    if (!comment.replyToUserName.isNullOrBlank()) {
                        val commentContent = "回复 ${comment.replyToUserName}：${comment.content}"
                        val annotatedText = buildAnnotatedString {
                            append(replyPrefix)
                            // The span bounds are taken from the builder's length before and after
                            // appending the name. The tag and the color therefore cover exactly
                            // the name.
                            val targetStart = length
                            append(comment.replyToUserName)
                            val targetEnd = length
                            val targetOid = comment.replyToUserOid
                            // Without a target oid the name is still colored but has no tag, so a
                            // tap on it falls through to the replied comment.
                            if (!targetOid.isNullOrBlank()) addStringAnnotation("reply_user", targetOid, targetStart, targetEnd)
                            addStyle(
                                SpanStyle(color = primary, fontWeight = FontWeight.Medium),
                                targetStart,
                                targetEnd
                            )
                            append("：")
                            append(comment.content)
                        }
                        ClickableText(
                            text = annotatedText,
                            style = MaterialTheme.typography.bodyMedium.copy(color = onSurface, fontFamily = wqyMicrohei, lineHeight = 21.sp),
                            // Long press copies the whole reply line
                            modifier = Modifier.pointerInput(commentContent) {
                                copyTextOnLongPress(commentContent, haptic, clipboard, context)
                            },
                            onClick = { offset ->
                                annotatedText.getStringAnnotations("reply_user", offset, offset).firstOrNull()?.let { annotation ->
                                    val targetName = comment.replyToUserName
                                    UserProfilePreviewStore.put(annotation.item, targetName, null, null)
                                    onUserClick(annotation.item)
                                } ?: comment.replyToCommentOid?.let(onReplyTargetClick)
                            }
                        )
                    } else {
                        Text(comment.content,
                            fontFamily = wqyMicrohei,
                            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 21.sp), color = onSurface,
                            modifier = Modifier.pointerInput(comment.content) { copyCommentOnLongPress(comment, haptic, clipboard, context) })
                    }
                    // The pattern shows month, day, hour and minute with no year. The formatter is
                    // remembered per row position and never rebuilt.
                    val sdf = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE) }
                    Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(sdf.format(comment.createdAt), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.4f),
                        fontFamily = wqyMicrohei,)
                        // A lock and a fixed note are shown only when visibility is exactly
                        // "private".
                        if (comment.visibility == "private") {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(11.dp), tint = onSurfaceVariant.copy(alpha = 0.4f))
                                Text("仅自己可见", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.4f),
                        fontFamily = wqyMicrohei,)
                            }
                        }
                        Text("回复", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.55f),
                        fontFamily = wqyMicrohei,
                            modifier = Modifier.clickable { onReplyComment(comment) })
                        // The delete action appears only when canDelete is true. It hands the
                        // comment to onDeleteComment, which starts the confirmation.
                        if (canDelete) Text("删除", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.55f),
                        fontFamily = wqyMicrohei,
                            modifier = Modifier.clickable { onDeleteComment(comment) })
                    }
                }
            }
        }
    }
}

// Stores the commenter's preview data, falling back to the user's own avatar and frame,
// then opens the profile.
private fun openCommentProfile(comment: Comment, onOpenProfile: (String) -> Unit) {
    UserProfilePreviewStore.put(
        comment.user.oid,
        comment.user.displayName,
        comment.avatarPath ?: comment.user.avatarPath,
        comment.avatarFrameId ?: comment.user.avatarFrameId
    )
    onOpenProfile(comment.user.oid)
}

/**
 * Copies text to the clipboard with haptic feedback and a short toast. Blank or whitespace-only
 * text is skipped with no feedback at all.
 */
internal fun copyCommentText(
    haptic: HapticFeedback,
    clipboardManager: ClipboardManager,
    context: Context,
    text: String
) {
    if (text.isBlank()) {
        return
    }
    // The order is vibrate, then copy, then toast, so feedback comes before the confirmation
    // message.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    clipboardManager.setText(AnnotatedString(text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/**
 * Fixes the comment avatar at 36 dp, the same size the social skeleton reserves for comment rows.
 */
@Composable
private fun CommentAvatar(
    displayName: String,
    avatarPath: String?,
    avatarFrameId: String?,
    onClick: () -> Unit,
) {
    AvatarWithFrame(
        avatarPath,
        displayName,
        avatarFrameId,
        36.dp,
        onClick = onClick,
    )
}
