/*
 * Shows the user's block list from ChatRepository and lets each entry be unblocked once a dialog
 * confirms it. BlockListScreen loads the list once and keeps four pieces of local state: the list,
 * a loading flag, the oid being unblocked and the entry awaiting confirmation. It passes these to
 * BlockedUserItemContent for each row and to UnblockButtonContent inside the dialog.
 * BlockedUserRow draws one entry and reports the unblock tap through onUnblock.
 * BlockListScreenSingletons keeps two composable lambdas, for the back icon and the confirm label.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.BlockedUserDto
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 黑名单：列出已拉黑的用户，逐个解除。解除前先弹出确认框，请求期间该行显示进度。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockListScreen(
    chatRepository: ChatRepository,
    onNavigateBack: () -> Unit,
) {
    // Kept for the failure toast and handed to UnblockButtonContent.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val blocks = remember { mutableStateOf<List<BlockedUserDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // The user oid whose unblock request is running, and the entry waiting for confirmation.
    val unblockingOid = remember { mutableStateOf<String?>(null) }
    val pendingUnblock = remember { mutableStateOf<BlockedUserDto?>(null) }

    // Runs once. The loading flag is cleared after success and after failure alike, so a failed
    // load leaves an empty list that shows only the closing note.
    LaunchedEffect(Unit) {
        chatRepository.listBlocks()
            .onSuccess { blocks.value = it }
            .onFailure {
                Toast.makeText(context, "加载失败：" + (it.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { BlockListTitle() },
                navigationIcon = { NavigateBackIcon(onNavigateBack)() },
            )
        }
    ) { padding ->
        if (isLoading.value) {
            // Fills the space under the top bar with a centred spinner until the first load
            // finishes.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            val items = blocks.value
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keyed by user oid, so removing one entry does not move state between the
                // remaining rows.
                items(count = items.size, key = { items[it].oid }) { index ->
                    BlockedUserItemContent(items, unblockingOid, pendingUnblock)(this, index)
                }
                // Always the last item, so the note also shows when nobody is blocked.
                item { BlockListUnblockNote(this) }
            }
        }
    }

    // Read into a local so the dialog's lambdas see a non-null entry even if the state changes
    // during this composition.
    val pending = pendingUnblock.value
    if (pending != null) {
        // The dialog stays open while pendingUnblock is set; dismissing it or pressing cancel
        // clears the state, which closes it.
        AlertDialog(
            onDismissRequest = { pendingUnblock.value = null },
            title = { BlockListUnblockDialogTitle() },
            text = unblockHintText,
            confirmButton = {
                UnblockButtonContent(pending, scope, chatRepository, context, pendingUnblock, unblockingOid, blocks)()
            },
            dismissButton = {
                TextButton(onClick = { pendingUnblock.value = null }) { BlockListCancelLabel(this) }
            },
        )
    }
}

/** One blocked user: avatar, name and reason, and the unblock button (a spinner while it runs). */
@Composable
internal fun BlockedUserRow(
    blocked: BlockedUserDto,
    isUnblocking: Boolean,
    onUnblock: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarWithFrame(
            avatarPath = blocked.user.avatarPath,
            displayName = blocked.user.name,
            frameId = blocked.user.avatarFrameId,
            size = 48.dp,
        )
        Spacer(Modifier.width(16.dp))
        // Weight 1f gives the text column the width left after the avatar and the button, so long
        // names and reasons are cut with an ellipsis instead of pushing the button out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                blocked.user.name,
                fontSize = 15.sp,
                fontFamily = wqyMicrohei,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank reason leaves the column holding only the name.
            if (blocked.reason.isNotBlank()) {
                Text(
                    blocked.reason,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The spinner replaces the button while this row's request runs, so the same user cannot
        // be unblocked twice at once.
        if (isUnblocking) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onUnblock) { unblockButtonLabel() }
        }
    }
}

/**
 * Shared composable lambda instances used by the block list screen.
 */
internal object BlockListScreenSingletons {
    /**
     * Held as object values, so each lambda is created once and the same instance is passed on
     * every call.
     */
    internal val backIcon: @Composable () -> Unit = { BlockListBackIcon() }
    internal val confirmUnblockLabel: @Composable RowScope.() -> Unit = { BlockListConfirmUnblockLabel(this) }
}
