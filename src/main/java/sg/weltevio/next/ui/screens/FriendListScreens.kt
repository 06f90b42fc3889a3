/*
 * Shows the user's friend list, along with the person rows, request entry and loading skeleton
 * that such lists use. FriendListScreen keeps its own remembered state (the friend list, a loading
 * flag, the add-dialog flag and the typed code) and fills it by collecting the repository's friend
 * flow through FriendListFetchCollector. Taps are handed back through callbacks. While the first
 * load runs and nothing has arrived, PeopleListSkeleton stands in; after that a lazy list shows a
 * pending-requests row, an empty message when there are no friends, and one row per friend keyed
 * by oid. Adding a friend goes through a dialog whose submit launches requestFriend in the
 * screen's coroutine scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.UserDto
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 我的好友：待处理请求入口、好友列表，以及右上角按好友码添加好友。
 *
 * Tapping a friend caches its preview and opens the profile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendListScreen(
    friendRepository: FriendRepository,
    authRepository: AuthRepository,
    onBack: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // scope belongs to this composition, so an add request still running when the screen leaves is
    // cancelled.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All screen state uses plain remember, so it starts over when the screen re-enters
    // composition or the activity is recreated.
    val friends = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // currentUser is null until the auth flow emits, and it is handed to the pending-requests row.
    val currentUser = authRepository.currentUser.collectAsState(initial = null)
    val showAddDialog = remember { mutableStateOf(false) }
    // code lives at screen level rather than in the dialog, so typed text survives closing and
    // reopening the dialog.
    val code = remember { mutableStateOf("") }

    // Keyed on the repository, so a different repository cancels this collection and starts a new
    // one; FriendListFetchCollector receives the friends and isLoading states.
    LaunchedEffect(friendRepository) {
        friendRepository.listFriends().collect(FriendListFetchCollector(friends, isLoading))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.FriendListScreenKt.lambda_1,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletons.FriendListScreenKt.lambda_2)
                },
                actions = {
                    IconButton(onClick = { showAddDialog.value = true }) {
                        Icon(Icons.Default.PersonAdd, contentDescription = "添加好友")
                    }
                },
            )
        },
    ) { padding ->
        if (isLoading.value && friends.value.isEmpty()) {
            // The skeleton shows only while loading with no friends yet; later reloads keep the
            // existing rows on screen.
            PeopleListSkeleton(modifier = Modifier.padding(padding).fillMaxSize())
        } else {
            val list = friends.value
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = WindowInsets.navigationBars.asPaddingValues(),
            ) {
                // The pending-requests row is always first, even with no friends;
                // PendingRequestsItem returns content that is invoked with this item scope.
                item(key = "pending_requests") { PendingRequestsItem(onOpenRequests, currentUser)(this) }
                // The empty message is added alongside the items call, which then contributes zero
                // rows.
                if (list.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            "还没有好友",
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = wqyMicrohei,
                        )
                    }
                }
                // Keys are each friend's oid, so rows keep their state across reorders; LazyColumn
                // rejects duplicate keys, so each oid must be unique in the list.
                items(
                    count = list.size,
                    key = FriendListItemsKey({ (it as UserDto).oid }, list),
                    contentType = FriendListItemType({ "friend" }, list),
                ) { index ->
                    FriendListItemContent(list) { user -> FriendEntryClickAction(user, onOpenProfile)() }(this, index)
                }
            }
        }
    }

    if (showAddDialog.value) {
        Dialog(onDismissRequest = { showAddDialog.value = false }) {
            Card(shape = RoundedCornerShape(20.dp)) {
                // Submit trims the typed code and launches requestFriend in the screen scope,
                // handing it the context and the showAddDialog state.
                AddFriendDialogColumnContent(
                    code = code,
                    onDismiss = { showAddDialog.value = false },
                    onSubmit = { value -> scope.launch { requestFriend(friendRepository, value.trim(), context, showAddDialog) } },
                )(this)
            }
        }
    }
}

/**
 * One person row: avatar with frame, the remark or name, and the motto when there is one.
 */
@Composable
fun FriendItem(friend: UserDto, onClick: () -> Unit) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarWithFrame(
                avatarPath = friend.avatarPath,
                displayName = friend.name,
                frameId = friend.avatarFrameId,
                size = 48.dp,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // A null, empty or blank remark falls back to the friend's name.
                Text(
                    friend.remark?.takeIf { it.isNotBlank() } ?: friend.name,
                    fontWeight = FontWeight.Medium,
                    fontFamily = wqyMicrohei,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val motto = friend.description
                // The motto line is left out when description is null or blank, which makes the
                // row one line shorter.
                if (!motto.isNullOrBlank()) {
                    Text(
                        motto,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = wqyMicrohei,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The 78 dp inset is the 16 dp row padding plus the 48 dp avatar plus the 14 dp gap, so
        // the divider starts under the text.
        HorizontalDivider(
            modifier = Modifier.padding(start = 78.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
        )
    }
}

/** Entry to the incoming requests, with their count. */
@Composable
fun PendingRequestsEntry(count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("好友请求", modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
        // The badge appears only for a positive count; zero or a negative count shows the label
        // alone.
        if (count > 0) {
            // RoundedCornerShape(50) means 50 percent, which makes a pill that widens with the
            // number of digits.
            Box(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.error, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text("$count", color = MaterialTheme.colorScheme.onError, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Grey placeholder rows shown while a people list loads for the first time. */
@Composable
fun PeopleListSkeleton(modifier: Modifier = Modifier) {
    // One shade at 8 percent onSurface alpha is used for every placeholder, so the skeleton
    // follows the theme's light or dark colours.
    val shade = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    Column(modifier = modifier) {
        // Six rows mirror FriendItem's layout: a 48 dp circle, a 14 dp gap, then 120 dp and 180 dp
        // bars standing in for the name and motto.
        repeat(6) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(48.dp).background(shade, CircleShape))
                Spacer(Modifier.width(14.dp))
                Column {
                    Box(Modifier.width(120.dp).height(14.dp).background(shade, RoundedCornerShape(4.dp)))
                    Spacer(Modifier.height(8.dp))
                    Box(Modifier.width(180.dp).height(10.dp).background(shade, RoundedCornerShape(4.dp)))
                }
            }
        }
    }
}
