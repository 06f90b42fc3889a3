/*
 * Builds the signed-in user's own profile screen as one scrolling list, with bottom sheets,
 * dialogs and a search overlay drawn over it. All inputs, including the many MutableState flags,
 * are handed in through the constructor, so callers own every state and this class only reads and
 * writes it. The list is built in a fixed order: header, actions, stats and footer sections, then
 * a loading text or empty state, the diary rows, and finally a pagination footer or an end marker.
 * Each overlay is shown only while its flag is true and hides itself by setting that flag to
 * false. The album paging states are shared by the diary rows and the album sheet, and the
 * image-permission purpose flag is shared by the settings sheet and the avatar picker.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.composables.icons.lucide.Hash
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Ticket
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.R
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.OwnDiaryPaginationState
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.User

/**
 * Holds everything the profile body needs as constructor fields, so the screen can be called as a
 * plain function via invoke. Fields typed MutableState or MutableIntState are written here or by
 * the sections they are passed to. Fields typed State are only read. The plain values stay fixed
 * for the life of this instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class MyProfileScreenBodyContent(
    private val listState: LazyListState,
    private val profileBackgroundSize: Dp,
    private val haptic: HapticFeedback,
    private val hapticEnabled: Boolean,
    private val isTopLevel: Boolean,
    private val topInset: Dp,
    private val onNavigateToSettings: () -> Unit,
    private val socialEnabled: State<Boolean>,
    private val user: State<User?>,
    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val isAppDark: Boolean,
    private val diaries: State<List<Diary>>,
    private val displayedAlbumTotal: Int,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val onNavigateToPrivacySettings: () -> Unit,
    private val onNavigateToDiaryDetail: (String) -> Unit,
    private val diaryPagination: State<OwnDiaryPaginationState>,
    private val currentLoadNextOwnDiaryPage: State<suspend () -> Unit>,
    private val albumSheetState: SheetState,
    private val settingsEntrySheetState: SheetState,
    private val sheetState: SheetState,
    private val avatarPickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val avatarSize: Dp,
    private val showSettingsEntrySheet: MutableState<Boolean>,
    private val profileTopBarExtraPadding: Dp,
    private val showSearchSheet: MutableState<Boolean>,
    private val showAvatarDialog: MutableState<Boolean>,
    private val showEditSheet: MutableState<Boolean>,
    private val showUserNumberDialog: MutableState<Boolean>,
    private val showAlbumSheet: MutableState<Boolean>,
    private val isDiaryInitialLoading: MutableState<Boolean>,
    private val loadMoreError: MutableState<String?>,
    private val isPaginationRefreshing: MutableState<Boolean>,
    private val paginationRetryNeedsRefresh: MutableState<Boolean>,
    private val pagedAlbumImages: MutableState<List<DiaryImage>>,
    private val hasLoadedAlbumPage: MutableState<Boolean>,
    private val albumTotalCount: MutableIntState,
    private val isLoadingMore: MutableState<Boolean>,
    private val albumImages: List<DiaryImage>,
    private val albumHasMore: MutableState<Boolean>,
    private val isAlbumPageLoading: MutableState<Boolean>,
    private val albumNextOffset: MutableIntState,
    private val homePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val profilePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isUploadingProfileBackground: MutableState<Boolean>,
    private val pendingPickerForHome: MutableState<Boolean>,
    private val showImagePermissionPurposeDialog: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val showInviteCodeDialog: MutableState<Boolean>,
    private val clipboardManager: ClipboardManager,
    private val isUploadingAvatar: MutableState<Boolean>,
    private val pendingAvatarPicker: MutableState<Boolean>
) {
    // Draws the profile list first and then each overlay whose flag is set. Because the overlays
    // come later inside the same Box, they are composed after the list, in the order they appear.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The Box fills the screen so the list and the search overlay can both use its full size
        // and stack on top of each other.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The padding comes from the navigation bar insets, so content can scroll under a
            // translucent bar and still end above it.
            val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()

            // Side insets are resolved as left/right with a fixed LTR direction.
            val mergedContentPadding = PaddingValues.Absolute(
                left = navigationBarPadding.calculateLeftPadding(LayoutDirection.Ltr),
                top = 0.dp,
                right = navigationBarPadding.calculateRightPadding(LayoutDirection.Ltr),
                bottom = navigationBarPadding.calculateBottomPadding() + 32.dp
            )

            // Items have no gap between them. All vertical spacing comes from explicit Spacer
            // items, such as the 8dp one after the actions section.
            val verticalArrangement = Arrangement.spacedBy(0.dp)

            // Caches the list-building lambda so LazyColumn receives the same content object until
            // one of these keys changes. The State holders are keys as objects, not as their
            // values. Their values are read inside the lambda each time the list builds its items.
            val lazyColumnContent: LazyListScope.() -> Unit = remember(
                profileBackgroundSize,
                haptic,
                hapticEnabled,
                isTopLevel,
                topInset,
                onNavigateToSettings,
                socialEnabled,
                user,
                context,
                onNavigateBack,
                isAppDark,
                diaries,
                displayedAlbumTotal,
                scope,
                diaryRepository,
                onNavigateToPrivacySettings,
                onNavigateToDiaryDetail,
                diaryPagination,
                currentLoadNextOwnDiaryPage
            ) {
                {
                    // Header
                    item {
                        // The header is built as a MyProfileScreenItem and its Content is called
                        // with that object as receiver. It gets the flags for the settings sheet,
                        // the search overlay and the invite-code dialog, so tapping in the header
                        // can open those overlays further down in this method.
                        with(MyProfileScreenItem(
                            profileBackgroundSize = profileBackgroundSize,
                            avatarSize = avatarSize,
                            haptic = haptic,
                            hapticEnabled = hapticEnabled,
                            showSettingsEntrySheet = showSettingsEntrySheet,
                            isTopLevel = isTopLevel,
                            topInset = topInset,
                            profileTopBarExtraPadding = profileTopBarExtraPadding,
                            onNavigateToSettings = onNavigateToSettings,
                            context = context,
                            onNavigateBack = onNavigateBack,
                            socialEnabled = socialEnabled,
                            user = user,
                            showSearchSheet = showSearchSheet,
                            showInviteCodeDialog = showInviteCodeDialog
                        )) { Content() }
                    }

                    // Actions
                    item {
                        // This section object is built from its inputs and then invoked with the
                        // current LazyItemScope. The stats and footer sections below use the same
                        // pattern. It gets the avatar-dialog and edit-sheet flags, which control
                        // the avatar preview and edit sheet further down.
                        MyProfileItemContent(
                            isTopLevel = isTopLevel,
                            haptic = haptic,
                            hapticEnabled = hapticEnabled,
                            userState = user,
                            showAvatarDialogState = showAvatarDialog,
                            showEditSheetState = showEditSheet,
                            context = context,
                            socialEnabledState = socialEnabled,
                        )(this)
                    }

                    // An 8dp gap between the actions section and the stats row. It is a separate
                    // item because the column's own spacing is zero.
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                    }

                    // Stats & Info
                    item {
                        // The stats row gets the user-number and album-sheet flags, which open the
                        // user-number dialog and the album sheet drawn later in this Box.
                        StatsRowItem(
                            isTopLevel = isTopLevel,
                            isAppDark = isAppDark,
                            context = context,
                            user = user,
                            displayedAlbumTotal = displayedAlbumTotal,
                            diaries = diaries,
                            showUserNumberDialog = showUserNumberDialog,
                            showAlbumSheet = showAlbumSheet
                        )(this)
                    }

                    // Footer
                    item {
                        ActionsRowItem(
                            haptic = haptic,
                            hapticEnabled = hapticEnabled,
                            context = context,
                            user = user,
                        )(this)
                    }

                    // These values are read once per list build and shared by every diary row.
                    // When the user is null, the visibility and both counts are null.
                    val ownerVisibility = user.value?.profileVisibility
                    val diaryList = diaries.value
                    val friendDiaryCount = user.value?.friendVisibleDiaryCount
                    val strangerDiaryCount = user.value?.strangerVisibleDiaryCount
                    // The breaks are computed once from the whole list and the friend and stranger
                    // counts. Each row then gets the same result together with its own index.
                    val visibilityBreaks = profileVisibilityBreaks(
                        diaries = diaryList,
                        friendVisibleDiaryCount = friendDiaryCount,
                        strangerVisibleDiaryCount = strangerDiaryCount
                    )

                    // With no diaries yet, the flag decides what shows. While the initial load
                    // runs, a loading text is shown. Once it is done, the empty-state item is
                    // shown instead. When the list is not empty, neither item is added.
                    if (diaryList.isEmpty() && isDiaryInitialLoading.value) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.loading),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    } else if (diaryList.isEmpty()) {
                        item {
                            // The empty state receives the repository and the error, refresh and
                            // retry flags, so a retry can be started from inside the empty item.
                            emptyDiaryStateItem(
                                scope = scope,
                                diaryRepository = diaryRepository,
                                loadMoreError = loadMoreError,
                                isPaginationRefreshing = isPaginationRefreshing,
                                paginationRetryNeedsRefresh = paginationRetryNeedsRefresh
                            )
                        }
                    }

                    // Rows are keyed by diary oid, so scroll position and row state follow a diary
                    // when the list changes. Lazy list keys must be unique, so two diaries with
                    // the same oid in one list would cause a failure. Adds nothing when the list
                    // is empty.
                    itemsIndexed(
                        items = diaryList,
                        key = { _, diary -> diary.oid }
                    ) { index, diary ->
                        diaryListItem(
                            index = index,
                            diary = diary,
                            diaries = diaryList,
                            visibilityBreaks = visibilityBreaks,
                            ownerVisibility = ownerVisibility,
                            onNavigateToPrivacySettings = onNavigateToPrivacySettings,
                            scope = scope,
                            diaryRepository = diaryRepository,
                            context = context,
                            user = user,
                            onNavigateToDiaryDetail = onNavigateToDiaryDetail,
                            socialEnabled = socialEnabled,
                            pagedAlbumImages = pagedAlbumImages,
                            hasLoadedAlbumPage = hasLoadedAlbumPage,
                            albumTotalCount = albumTotalCount
                        )
                    }

                    // The load-more footer appears only when diaries exist, no initial load or
                    // refresh is running, and paging is either not yet initialized or reports more
                    // pages. For example, 15 diaries with initialized=true and hasMore=true show
                    // the footer.
                    if (
                        diaryList.isNotEmpty() &&
                        !isDiaryInitialLoading.value &&
                        !isPaginationRefreshing.value &&
                        (!diaryPagination.value.initialized || diaryPagination.value.hasMore)
                    ) {
                        // Uses a fixed string key so the footer keeps its identity as rows are
                        // added above it. This key must never equal a diary oid.
                        item(key = "own-diary-pagination") {
                            // The footer runs the latest load-next-page function held in
                            // currentLoadNextOwnDiaryPage, and reports progress and errors through
                            // isLoadingMore and loadMoreError.
                            diaryPaginationFooter(
                                scope = scope,
                                currentLoadNextOwnDiaryPage = currentLoadNextOwnDiaryPage,
                                loadMoreError = loadMoreError,
                                isLoadingMore = isLoadingMore
                            )
                        }
                    } else if (
                        diaryPagination.value.initialized &&
                        !diaryPagination.value.hasMore &&
                        diaryList.size >= 10
                    ) {
                        // The marker and both spacers are one item, so the 6dp above and 10dp
                        // below always scroll together with the text.
                        item {
                            Spacer(modifier = Modifier.height(6.dp))
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the load_more_end string, centered and in the small text
                                // style.
                                Text(
                                    text = stringResource(R.string.load_more_end),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }
                }
            }

            // LazyColumn
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = "Profile list" },
                state = listState,
                contentPadding = mergedContentPadding,
                verticalArrangement = verticalArrangement,
                content = lazyColumnContent
            )
            // Image Album Sheet
            if (showAlbumSheet.value) {
                // The sheet is given the albumImages value that was passed to this instance when
                // it was built.
                val diaryListForGallery = albumImages

                // Dismissing clears showAlbumSheet, which removes the sheet from composition. The
                // sheet fills the screen, has no drag handle, and has rounded top corners only.
                ModalBottomSheet(
                    onDismissRequest = { showAlbumSheet.value = false },
                    modifier = Modifier.fillMaxSize(),
                    sheetState = albumSheetState,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    dragHandle = null,
                ) {
                    // Receives the same pagedAlbumImages, hasLoadedAlbumPage and albumTotalCount
                    // states that the diary rows get, so pages loaded here are also seen by the
                    // rows, and the reverse. It also gets showAlbumSheet so it can close itself.
                    AlbumSheetContent(
                        albumImages = diaryListForGallery,
                        displayedAlbumTotal = displayedAlbumTotal,
                        scope = scope,
                        diaryRepository = diaryRepository,
                        context = context,
                        haptic = haptic,
                        hapticEnabled = hapticEnabled,
                        albumHasMoreState = albumHasMore,
                        isAlbumPageLoadingState = isAlbumPageLoading,
                        albumNextOffsetState = albumNextOffset,
                        pagedAlbumImagesState = pagedAlbumImages,
                        albumTotalCountState = albumTotalCount,
                        hasLoadedAlbumPageState = hasLoadedAlbumPage,
                        showAlbumSheetState = showAlbumSheet
                    )
                }
            }

            // This sheet opens when the header sets showSettingsEntrySheet, and dismissing it
            // clears the same flag.
            if (showSettingsEntrySheet.value) {
                ModalBottomSheet(
                    onDismissRequest = { showSettingsEntrySheet.value = false },
                    sheetState = settingsEntrySheetState,
                    containerColor = MaterialTheme.colorScheme.surface
                ) {
                    // Gets both image picker launchers and the pendingPickerForHome flag, which
                    // marks which picker a pending request is for. It also gets
                    // showImagePermissionPurposeDialog, the same flag the avatar change path uses.
                    with(MyProfileSheetContent(
                        haptic = haptic,
                        hapticEnabled = hapticEnabled,
                        context = context,
                        homePickerLauncher = homePickerLauncher,
                        profilePickerLauncher = profilePickerLauncher,
                        onNavigateToSettings = onNavigateToSettings,
                        isUploadingProfileBackground = isUploadingProfileBackground,
                        showSettingsEntrySheet = showSettingsEntrySheet,
                        pendingPickerForHome = pendingPickerForHome,
                        showImagePermissionPurposeDialog = showImagePermissionPurposeDialog
                    )) { Content() }
                }
            }

            // Edit Profile Sheet
            if (showEditSheet.value) {
                // The edit sheet is opened by the actions section through showEditSheet. It uses
                // the caller's sheetState and a higher surface container color than the settings
                // sheet.
                ModalBottomSheet(
                    onDismissRequest = { showEditSheet.value = false },
                    sheetState = sheetState,
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    tonalElevation = 0.dp,
                ) {
                    // The edit content gets authRepository, the coroutine scope and showEditSheet,
                    // so it can save changes and close its own sheet.
                    with(MyProfileEditSheetContent(
                        userState = user,
                        scope = scope,
                        authRepository = authRepository,
                        context = context,
                        showEditSheet = showEditSheet
                    )) { Content() }
                }
            }

            // Invite-code dialog, only when the user has an invite code
            if (showInviteCodeDialog.value) {
                val inviteCode = user.value?.inviteCode
                // The dialog is drawn only when the user has an invite code. If the flag is true
                // but the code is null, nothing appears and the flag stays true.
                if (inviteCode != null) {
                    // The copy action is placed in the confirm slot and gets the clipboard manager
                    // and the user. The confirm-named button is placed in the dismiss slot. Both
                    // buttons get showInviteCodeDialog so each can close the dialog.
                    AlertDialog(
                        onDismissRequest = { showInviteCodeDialog.value = false },
                        confirmButton = {
                            InviteCodeButton(
                                haptic = haptic,
                                hapticEnabled = hapticEnabled,
                                clipboardManager = clipboardManager,
                                user = user,
                                showInviteCodeDialog = showInviteCodeDialog
                            )
                        },
                        dismissButton = {
                            InviteCodeConfirmButton(
                                haptic = haptic,
                                hapticEnabled = hapticEnabled,
                                showInviteCodeDialog = showInviteCodeDialog
                            )
                        },
                        title = {
                            val titleState = remember {
                                // The icon is held in remembered state.
                                mutableStateOf<Any?>(Lucide.Ticket)
                            }
                            val titleIc = titleState.value as ImageVector
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.testTag("profile_invite_code_dialog_title_row")
                            ) {
                                // The icon is decorative, with a null content description, because
                                // the title text beside it names the dialog. The test tags on the
                                // row and icon let UI tests find them.
                                Icon(
                                    imageVector = titleIc,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp).testTag("profile_invite_code_dialog_title_icon"),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                // An 8dp gap between the 18dp icon and the title text.
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.profile_my_invite_code),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        },
                        text = {
                            InviteCodeText(user)
                        },
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        textContentColor = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            // User Number Dialog
            if (showUserNumberDialog.value) {
                // Opened by the stats row through showUserNumberDialog. It has only a confirm
                // button, and the body shows ProfileInfoContent for the current user.
                AlertDialog(
                    onDismissRequest = { showUserNumberDialog.value = false },
                    confirmButton = {
                        UserNumberConfirmButton(
                            haptic = haptic,
                            hapticEnabled = hapticEnabled,
                            showUserNumberDialog = showUserNumberDialog
                        )
                    },
                    title = {
                        val titleState = remember {
                            // The remembered value is cast to ImageVector on the next line, so it
                            // must always hold an ImageVector. Any other value would throw when
                            // the title is drawn.
                            mutableStateOf<Any?>(Lucide.Hash)
                        }
                        val titleIc = titleState.value as ImageVector
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.testTag("profile_user_number_dialog_title_row")
                        ) {
                            // The icon carries no description because the user number title text
                            // describes the dialog.
                            Icon(
                                imageVector = titleIc,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp).testTag("profile_user_number_dialog_title_icon"),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            // This spacing matches the invite-code title row: 8dp after an 18dp
                            // icon.
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.profile_user_number),
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    },
                    text = {
                        ProfileInfoContent(user)
                    },
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Avatar full-screen preview
            if (showAvatarDialog.value && user.value != null) {
                // The non-null assertion is backed by the user.value check in the enclosing
                // condition, which is read in the same composition.
                FullScreenAvatarDialog(
                    user = user.value!!,
                    isUploading = isUploadingAvatar.value,
                    onDismiss = { showAvatarDialog.value = false },
                    onChangeAvatar = {
                        if (!isUploadingAvatar.value) {
                            // Nothing happens while an avatar upload is running, so a second pick
                            // cannot start during an upload. The call receives the avatar
                            // launcher, the pending-avatar flag and the shared permission-purpose
                            // flag.
                            checkAndOpenAvatarPicker(
                                context = context,
                                pickerLauncher = avatarPickerLauncher,
                                pendingPickerAction = pendingAvatarPicker,
                                showPermissionPurposeDialog = showImagePermissionPurposeDialog
                            )
                        }
                    },
                    onOpenAvatarFrames = { AvatarFramePickerActivity.open(context) }
                )
            }

            // Full-screen diary search overlay
            if (showSearchSheet.value) {
                // The overlay covers the list with an opaque background color. zIndex(10f) draws
                // it above the other children of this Box.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .zIndex(10f)
                ) {
                    // Passes isActive as true because the screen is only composed while the
                    // overlay is shown. Picking a result forwards the diary id to the same detail
                    // navigation that the list rows use.
                    DiarySearchScreen(
                        diaryRepository = diaryRepository,
                        onDismiss = { showSearchSheet.value = false },
                        onNavigateToDiaryDetail = { diaryId -> onNavigateToDiaryDetail(diaryId) },
                        isActive = true
                    )
                }
            }
        }
    }
}
