/*
 * Shows another user's profile. UserProfileScreen keeps every piece of screen state as its own
 * MutableState and passes the holders, not their values, to helpers, so loadData, followUser,
 * submitUnblock and the callable classes can write them from coroutines. loadData is the single
 * reload path: first entry, block, unblock, friend request and friend removal all go through it,
 * and it restarts paging from the first page. Later pages come from LoadMoreDiaries, which appends
 * by server offset. Dialogs are driven by boolean flags that the top bar and the rows set, and
 * each dialog clears its own flag before its request starts.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.BlockUserDialog
import sg.weltevio.next.ui.components.DiaryCard
import sg.weltevio.next.ui.components.EditRemarkDialog
import sg.weltevio.next.ui.components.ReportUserDialog
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 他人主页：头像、昵称、加好友或发消息，TA 的合集入口和动态列表；右上角菜单可举报、拉黑、改备注或解除好友。
 *
 * The profile and its first page of diaries come from one other_info call; later pages load as the
 * last rows compose. Opened with a preview from UserProfilePreviewStore, so name and avatar show
 * before the load ends.
 */
@Composable
fun UserProfileScreen(
    userOid: String,
    authRepository: AuthRepository,
    diaryRepository: DiaryRepository,
    friendRepository: FriendRepository,
    chatRepository: ChatRepository,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenDiary: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The user's haptic preference from ThemeStore, passed on to the menus and buttons.
    val hapticEnabled by ThemeStore.hapticEnabled
    // A page counts as full at pageSize rows or more, and a shorter page ends paging. For example,
    // 20 rows keep hasMore true, while 12 set it false.
    val pageSize = 20
    // Keyed on userOid, so opening another profile rebuilds the seed. The preview carries name,
    // avatar and frame. Gender is blank, so no gender badge shows until the real profile arrives,
    // and friends is 0.
    val user = remember(userOid) {
        mutableStateOf(
            UserProfilePreviewStore.get(userOid)?.let { preview ->
                User(
                    oid = userOid,
                    name = preview.displayName,
                    gender = "",
                    phoneE164 = "",
                    friends = 0,
                    avatarPath = preview.avatarPath,
                    avatarFrameId = preview.avatarFrameId,
                )
            },
        )
    }
    // Unlike user, these holders are remembered without a key; the next loadData overwrites the
    // loading and paging ones.
    val diaries = remember { mutableStateOf<List<Diary>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val hasVisibleCollections = remember { mutableStateOf(false) }
    // This is the offset for the next page. It counts the rows the server returned, including
    // duplicates dropped on append, so it follows server positions rather than the list's size.
    val requestedDiaryCount = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoadMoreLoading = remember { mutableStateOf(false) }
    val isOpeningChat = remember { mutableStateOf(false) }
    val isUnblocking = remember { mutableStateOf(false) }
    val showFullScreenAvatar = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    val showBlockDialog = remember { mutableStateOf(false) }
    val showUnblockConfirm = remember { mutableStateOf(false) }
    val showRemoveFriendConfirm = remember { mutableStateOf(false) }
    val showEditRemarkDialog = remember { mutableStateOf(false) }
    // Null means a report on the whole profile; a diary means the report came from that diary's
    // menu.
    val reportDiary = remember { mutableStateOf<Diary?>(null) }
    val currentUser = authRepository.currentUser.collectAsState(initial = null)
    // Starts false, so social actions stay hidden until the repository emits.
    val socialEnabled = authRepository.socialEnabled.collectAsState(initial = false)

    // Runs on entry and again when userOid changes, which cancels the previous run. The collection
    // check inside loadData uses the screen's scope, so it is not tied to this effect.
    LaunchedEffect(userOid) {
        loadData(
            scope, user, diaries, hasMore, isLoadMoreLoading, authRepository, userOid, diaryRepository,
            isLoading, hasVisibleCollections, pageSize, requestedDiaryCount, context,
        )
    }

    val profile = user.value
    // The != false test treats a null flag as visible, so only an explicit false hides the gender.
    val genderVisible = profile?.genderVisible != false
    // The colour and the icon use the same cases. Any gender other than "M" or "F", including the
    // preview's empty string, gets neither.
    val genderBadgeColor = when {
        !genderVisible -> null
        profile?.gender == "M" -> Color(0xFF5B8DEF)
        profile?.gender == "F" -> Color(0xFFEF6C9A)
        else -> null
    }
    val genderIcon = when {
        !genderVisible -> null
        profile?.gender == "M" -> Icons.Filled.Male
        profile?.gender == "F" -> Icons.Filled.Female
        else -> null
    }

    // The top bar gets the dialog flags and opens a dialog by setting its flag.
    Scaffold(
        topBar = {
            UserProfileTopBar(
                socialEnabled, user, haptic, hapticEnabled, onBack, showMenu, showReportDialog,
                showBlockDialog, showUnblockConfirm, showRemoveFriendConfirm, showEditRemarkDialog,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item(key = "header") {
                // The header receives the same holders as loadData, so its follow, message and
                // unblock actions can reload the whole screen.
                UserProfileItemContent(
                    avatarVerticalOffset = 0f,
                    haptic = haptic,
                    hapticEnabled = hapticEnabled,
                    scope = scope,
                    friendRepository = friendRepository,
                    userOid = userOid,
                    userState = user,
                    diariesState = diaries,
                    isLoadingState = isLoading,
                    hasVisibleCollectionsState = hasVisibleCollections,
                    diaryRepository = diaryRepository,
                    authRepository = authRepository,
                    requestedDiaryCountState = requestedDiaryCount,
                    context = context,
                    chatRepository = chatRepository,
                    showFullScreenAvatarState = showFullScreenAvatar,
                    avatarBorderColor = MaterialTheme.colorScheme.background,
                    genderBadgeColor = genderBadgeColor,
                    genderIcon = genderIcon,
                    isUserPro = profile?.isPro == true,
                    currentUserState = currentUser,
                    isUnblockingState = isUnblocking,
                    showBlockDialogState = showBlockDialog,
                    showUnblockConfirmState = showUnblockConfirm,
                    socialEnabledState = socialEnabled,
                    hasMoreState = hasMore,
                    isLoadMoreLoadingState = isLoadMoreLoading,
                    pageSize = pageSize,
                    isOpeningChatState = isOpeningChat,
                )
            }
            // Added only after the asynchronous collection check finds at least one collection, so
            // the entry can appear after the rest of the page.
            if (hasVisibleCollections.value) {
                UserProfileItem(0f, context, userOid) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("TA 的合集", modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
            // Read once, so the key lambda and every row below work from the same snapshot of the
            // list.
            val list = diaries.value
            // The spinner replaces the list only while it is empty. A reload over existing diaries
            // keeps them on screen until new data arrives.
            if (isLoading.value && list.isEmpty()) {
                item(key = "loading") {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                }
            } else {
                // Rows are keyed by diary oid, and LazyColumn needs these keys to be unique.
                // LoadMoreDiaries drops oids already listed when it appends.
                items(count = list.size, key = { list[it].oid }) { index ->
                    UserDiaryLazyItem(
                        list, 0f, user, diaries, scope, isLoading, hasVisibleCollections, diaryRepository,
                        userOid, authRepository, requestedDiaryCount, context, onOpenDiary, chatRepository,
                        reportDiary, showReportDialog, socialEnabled, isLoadMoreLoading, hasMore, pageSize,
                    )(this, index)
                }
                // The footer stays last and reads the paging flags.
                item(key = "footer") { UserProfileFooter(0f, isLoadMoreLoading, hasMore) }
            }
        }
    }

    // The diary is read out of reportDiary before the holder is cleared, so the request still
    // knows its source. Closing the dialog first hides it before the network call returns.
    if (showReportDialog.value) {
        ReportUserDialog(
            onDismiss = {
                showReportDialog.value = false
                reportDiary.value = null
            },
            onSubmit = { reason, detail ->
                val diary = reportDiary.value
                showReportDialog.value = false
                reportDiary.value = null
                scope.launch {
                    chatRepository.reportUser(
                        targetUserOid = userOid,
                        reason = reason,
                        detail = detail,
                        source = if (diary != null) "diary" else "profile",
                        matchedDiaryOid = diary?.oid,
                    ).onSuccess {
                        Toast.makeText(context, "举报已提交", Toast.LENGTH_SHORT).show()
                    }.onFailure {
                        Toast.makeText(context, "举报失败：${it.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
    // After a successful block, the profile reloads; a blocked profile comes back without diaries,
    // as the loadData note describes.
    if (showBlockDialog.value) {
        BlockUserDialog(
            onDismiss = { showBlockDialog.value = false },
            onSubmit = { reason, detail ->
                showBlockDialog.value = false
                scope.launch {
                    chatRepository.blockUser(userOid, reason, detail)
                        .onSuccess {
                            Toast.makeText(context, "已拉黑", Toast.LENGTH_SHORT).show()
                            loadData(
                                scope, user, diaries, hasMore, isLoadMoreLoading, authRepository, userOid,
                                diaryRepository, isLoading, hasVisibleCollections, pageSize, requestedDiaryCount, context,
                            )
                        }
                        .onFailure { Toast.makeText(context, "拉黑失败：${it.message}", Toast.LENGTH_SHORT).show() }
                }
            },
        )
    }
    // The confirm button runs the unblock and reload with the same holders loadData uses.
    if (showUnblockConfirm.value) {
        AlertDialog(
            onDismissRequest = { showUnblockConfirm.value = false },
            title = unblockButtonLabel,
            text = unblockHintText,
            confirmButton = {
                ConfirmUnblockButton(
                    haptic, hapticEnabled, scope, chatRepository, userOid, context, user, diaries, isLoading,
                    hasVisibleCollections, diaryRepository, authRepository, requestedDiaryCount,
                    showUnblockConfirm, isUnblocking, hasMore, isLoadMoreLoading, pageSize,
                )
            },
            dismissButton = {
                TextButton(onClick = { showUnblockConfirm.value = false }) { Text("取消", fontFamily = wqyMicrohei) }
            },
        )
    }
    // Removing a friend also ends in a reload, which is why the confirm button needs every paging
    // holder.
    if (showRemoveFriendConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRemoveFriendConfirm.value = false },
            text = { RemoveFriendConfirmText(user) },
            confirmButton = {
                RemoveFriendConfirmButton(
                    haptic, hapticEnabled, scope, friendRepository, userOid, context, user, diaries, isLoading,
                    hasVisibleCollections, diaryRepository, authRepository, requestedDiaryCount,
                    showRemoveFriendConfirm, hasMore, isLoadMoreLoading, pageSize,
                )
            },
            dismissButton = { CancelRemoveFriendButton(haptic, hapticEnabled, showRemoveFriendConfirm) },
        )
    }
    // A user without a remark starts the field empty.
    if (showEditRemarkDialog.value) {
        EditRemarkDialog(
            initialRemark = user.value?.remark.orEmpty(),
            onDismiss = { showEditRemarkDialog.value = false },
            onConfirm = { value ->
                showEditRemarkDialog.value = false
                scope.launch { saveFriendRemark(friendRepository, userOid, value, context, user) }
            },
        )
    }
    // Tapping the large avatar closes the dialog, just like tapping outside it.
    if (showFullScreenAvatar.value) {
        Dialog(onDismissRequest = { showFullScreenAvatar.value = false }) {
            AvatarWithFrame(
                avatarPath = user.value?.avatarPath,
                displayName = user.value?.name,
                frameId = user.value?.avatarFrameId,
                size = 260.dp,
                onClick = { showFullScreenAvatar.value = false },
            )
        }
    }
}

/**
 * Loads the profile and its first page of diaries, then whether the user shows any collections.
 * Blocked profiles come back without diaries, and then nothing more is paged.
 */
internal suspend fun loadData(
    scope: CoroutineScope,
    user: MutableState<User?>,
    diaries: MutableState<List<Diary>>,
    hasMore: MutableState<Boolean>,
    isLoadMoreLoading: MutableState<Boolean>,
    authRepository: AuthRepository,
    userOid: String,
    diaryRepository: DiaryRepository,
    isLoading: MutableState<Boolean>,
    hasVisibleCollections: MutableState<Boolean>,
    pageSize: Int,
    requestedDiaryCount: MutableState<Int>,
    context: Context,
) {
    // isLoading is raised first, which blocks LoadMoreDiaries for the whole reload. The load-more
    // flag is reset, so the footer does not keep a stale spinner.
    isLoading.value = true
    isLoadMoreLoading.value = false
    // One request returns both the profile and its first page of diaries, unpacked as a pair.
    authRepository.getUserInfoOther(userOid)
        .onSuccess { (profile, firstPage) ->
            user.value = profile
            diaries.value = firstPage
            // The next page starts right after this one; for example, 20 rows give an offset of
            // 20.
            requestedDiaryCount.value = firstPage.size
            hasMore.value = firstPage.size >= pageSize
        }
        .onFailure { Toast.makeText(context, "加载失败: ${it.message}", Toast.LENGTH_SHORT).show() }
    // This is cleared for both outcomes, before the collection check, so the list shows without
    // waiting for it.
    isLoading.value = false
    // The check is launched and not awaited, so loadData returns first. A failed request or a null
    // result leaves hasVisibleCollections false.
    scope.launch {
        hasVisibleCollections.value = diaryRepository.listDiaryCollections(userOid)
            .getOrNull()?.collections?.isNotEmpty() == true
    }
}

/** Sends a friend request from the profile, then reloads it so the button shows "requested". */
internal suspend fun followUser(
    friendRepository: FriendRepository,
    userOid: String,
    context: Context,
    scope: CoroutineScope,
    userState: MutableState<User?>,
    diariesState: MutableState<List<Diary>>,
    hasMoreState: MutableState<Boolean>,
    isLoadMoreLoadingState: MutableState<Boolean>,
    authRepository: AuthRepository,
    diaryRepository: DiaryRepository,
    isLoadingState: MutableState<Boolean>,
    hasVisibleCollectionsState: MutableState<Boolean>,
    pageSize: Int,
    requestedDiaryCountState: MutableState<Int>,
) {
    // On success, isRequested is set locally first, so the button label changes at once. The
    // reload then replaces the user with the server's copy.
    friendRepository.requestFriend(userOid)
        .onSuccess {
            Toast.makeText(context, "申请已发送", Toast.LENGTH_SHORT).show()
            userState.value = userState.value?.copy(isRequested = true)
            loadData(
                scope, userState, diariesState, hasMoreState, isLoadMoreLoadingState, authRepository, userOid,
                diaryRepository, isLoadingState, hasVisibleCollectionsState, pageSize, requestedDiaryCountState, context,
            )
        }
        .onFailure { Toast.makeText(context, "发送失败: ${it.message}", Toast.LENGTH_SHORT).show() }
}

/** Unblocks the user, then reloads the profile; isUnblocking holds while the request runs. */
internal fun submitUnblock(
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    userOid: String,
    context: Context,
    user: MutableState<User?>,
    diaries: MutableState<List<Diary>>,
    isLoading: MutableState<Boolean>,
    hasVisibleCollections: MutableState<Boolean>,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    requestedDiaryCount: MutableState<Int>,
    isUnblocking: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    isLoadMoreLoading: MutableState<Boolean>,
    pageSize: Int,
) {
    // Ignores repeat taps while a request is in flight; the same flag disables the unblock button.
    if (isUnblocking.value) return
    isUnblocking.value = true
    scope.launch {
        val result = chatRepository.unblockUser(userOid)
        // Cleared before the reload, so the button is enabled again even while the profile is
        // still loading.
        isUnblocking.value = false
        result.onSuccess {
            // A successful unblock reloads the whole profile; a failure only shows a toast and
            // keeps the current state.
            Toast.makeText(context, "已解除拉黑", Toast.LENGTH_SHORT).show()
            loadData(
                scope, user, diaries, hasMore, isLoadMoreLoading, authRepository, userOid, diaryRepository,
                isLoading, hasVisibleCollections, pageSize, requestedDiaryCount, context,
            )
        }.onFailure {
            Toast.makeText(context, "解除失败：${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/** The next page of the user's diaries, appended; the row side effect runs it near the end. */
internal class LoadMoreDiaries(
    private val coroutineScope: CoroutineScope,
    private val user: MutableState<User?>,
    private val diaries: MutableState<List<Diary>>,
    private val hasMore: MutableState<Boolean>,
    private val isLoadMoreLoading: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val userOid: String,
    private val diaryRepository: DiaryRepository,
    private val isLoading: MutableState<Boolean>,
    private val hasVisibleCollections: MutableState<Boolean>,
    private val pageSize: Int,
    private val requestedDiaryCount: MutableState<Int>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Returns when a page is already loading, when the last page was short, or while a full
        // reload runs, so only one page request is in flight at a time.
        if (isLoadMoreLoading.value || !hasMore.value || isLoading.value) return
        isLoadMoreLoading.value = true
        // The offset is captured before the coroutine starts, so the request and the offset
        // arithmetic below use the same value.
        val offset = requestedDiaryCount.value
        coroutineScope.launch {
            diaryRepository.listDiary(userOid, offset)
                .onSuccess { page ->
                    val known = diaries.value.map { it.oid }.toSet()
                    // Diaries whose oid is already listed are dropped, so a shifted server list
                    // cannot produce duplicate LazyColumn keys.
                    diaries.value = diaries.value + page.filterNot { it.oid in known }
                    // The offset advances by the full page size, not by the rows kept. For
                    // example, offset 20 with 20 rows, 2 of them duplicates, grows the list by 18
                    // and moves the offset to 40.
                    requestedDiaryCount.value = offset + page.size
                    hasMore.value = page.size >= pageSize
                }
                .onFailure { Toast.makeText(context, "加载失败: ${it.message}", Toast.LENGTH_SHORT).show() }
            // Cleared after both outcomes, so a failed page can be retried on a later trigger.
            isLoadMoreLoading.value = false
        }
    }
}

/** Opens the chat with the profile's user from one of their diaries. */
internal class ChatStarter(
    private val coroutineScope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val userOid: String,
    private val context: Context,
    private val user: MutableState<User?>,
    private val diaries: MutableState<List<Diary>>,
) : (Diary) -> Unit {
    /**
     * Each instance has its own flag, and that flag is the one handed to openChat.
     */
    private val isOpening = mutableStateOf(false)

    override fun invoke(diary: Diary) {
        // No new chat request starts while this instance's flag is set.
        if (isOpening.value) return
        coroutineScope.launch { openChat(chatRepository, userOid, isOpening, context) }
    }
}

/** Applies a user the diary row hands back (for example after a like) to the profile state. */
internal class UserActionHandler(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val user: MutableState<User?>,
) : (User) -> Unit {
    override fun invoke(updated: User) {
        // Only an update for the profile being shown is applied; any other user, or a null
        // profile, leaves the state unchanged.
        if (updated.oid == user.value?.oid) user.value = updated
    }
}

/** Remembers which diary is reported and opens the report dialog. */
internal class ReportHandler(
    private val reportDiary: MutableState<Diary?>,
    private val showReportDialog: MutableState<Boolean>,
) : (Diary) -> Unit {
    override fun invoke(diary: Diary) {
        // The diary is set before the flag, so when the dialog opens it already sees a diary
        // report.
        reportDiary.value = diary
        showReportDialog.value = true
    }
}

/**
 * One diary on someone else's profile: the card (tap for details) and, with social features on, a
 * menu to report it and a button to message its author.
 */
@Composable
internal fun UserDiaryItem(
    diary: Diary,
    onNavigateToDiaryDetail: (Diary) -> Unit,
    onUseDiary: (Diary) -> Unit,
    onDiaryClick: (Diary) -> Unit,
    onUserAction: (User) -> Unit,
    onReportDiary: (Diary) -> Unit,
    enableSocialActions: Boolean,
) {
    val haptic = LocalHapticFeedback.current
    // The haptic preference is passed on to the row's menu.
    val hapticEnabled by ThemeStore.hapticEnabled
    val showMenu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // The share handler is remembered per scope and context, so recompositions reuse one
        // instance. A long press hands the diary to onDiaryClick.
        DiaryCard(
            diary = diary,
            onDetailClick = remember(scope, context) { DiaryShareHandler(scope, context) },
            onLongClick = { onDiaryClick(diary) },
            showCollections = false,
        )
        // With social features off, only the card and its spacing show.
        if (enableSocialActions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { onUseDiary(diary) }, shape = RoundedCornerShape(50)) {
                    Text("私信 TA", fontFamily = wqyMicrohei)
                }
                Spacer(Modifier.weight(1f))
                // The Box anchors the dropdown to the icon button, so the menu opens at the
                // button.
                Box {
                    IconButton(onClick = { showMenu.value = true }) {
                        Icon(Icons.Filled.MoreHoriz, contentDescription = "更多")
                    }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        // The menu gets showMenu so that choosing an item can close it.
                        UserDiaryItemMenu(haptic, hapticEnabled, onReportDiary, diary, showMenu)
                    }
                }
            }
        }
        // This spacing separates consecutive diary rows.
        Spacer(Modifier.height(8.dp))
    }
}

/** Follow button text: requested or add friend. */
@Composable
internal fun FollowButtonLabel(userState: State<User?>) {
    // The label is read from the state holder on each recomposition, so it flips as soon as
    // followUser marks the request.
    Text(
        if (userState.value?.isRequested == true) "已申请" else "加好友",
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei,
    )
}

/** Message button text, with a spinner while the chat opens. */
@Composable
internal fun MessageButtonLabel(isOpeningChatState: State<Boolean>) {
    // The spinner sits before the label inside the caller's button content while a chat is
    // opening.
    if (isOpeningChatState.value) {
        CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp).height(16.dp), strokeWidth = 2.dp)
    }
    Text("发消息", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
}

/**
 * Shown instead of the follow and message buttons while I block the user: who blocked whom, and
 * the unblock action (or block too, when only they blocked me).
 */
@Composable
internal fun BlockedNoticeSection(
    isIBlocked: Boolean,
    isTheyBlocked: Boolean,
    isUnblocking: Boolean,
    onOpenBlockDialog: () -> Unit,
    onOpenUnblockConfirm: () -> Unit,
) {
    // Both flags give the mutual message and my flag alone gives mine. Every other case, including
    // neither flag, shows the message that they blocked me.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(bottom = 20.dp)) {
        Text(
            when {
                isIBlocked && isTheyBlocked -> "你们已互相拉黑"
                isIBlocked -> "你已拉黑对方"
                else -> "对方已将你拉黑"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = wqyMicrohei,
        )
        Spacer(Modifier.height(10.dp))
        if (isIBlocked) {
            // Disabled while submitUnblock runs, and the label switches to the in-progress text.
            OutlinedButton(onClick = onOpenUnblockConfirm, enabled = !isUnblocking) {
                Text(if (isUnblocking) "正在解除…" else "解除拉黑", fontFamily = wqyMicrohei)
            }
        } else {
            OutlinedButton(onClick = onOpenBlockDialog) { Text("拉黑", fontFamily = wqyMicrohei) }
        }
    }
}
