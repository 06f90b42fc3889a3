package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.EditRemarkDialog
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 好友请求：接受、忽略或拒绝；接受后可以立刻给新好友设置备注。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendRequestsScreen(
    friendRepository: FriendRepository,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val requests = remember { mutableStateOf<List<FriendRequestItem>>(emptyList()) }
    val remarkTarget = remember { mutableStateOf<FriendRequestItem?>(null) }

    LaunchedEffect(friendRepository) {
        friendRepository.listFriendRequests().collect(FetchRequestsCollector(requests, context, isLoading))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("好友请求", fontFamily = wqyMicrohei) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletons.FriendListScreenKt.lambda_2)
                },
            )
        },
        content = { padding ->
            FriendRequestsContent(scope, friendRepository, context, onOpenProfile, isLoading, requests, remarkTarget)(padding)
        },
    )

    remarkTarget.value?.let { pending ->
        EditRemarkDialog(
            initialRemark = "",
            onDismiss = { remarkTarget.value = null },
            onConfirm = { value ->
                remarkTarget.value = null
                if (value.isNotBlank()) {
                    scope.launch { saveFriendRemark(friendRepository, pending, value, context) }
                }
            },
        )
    }
}

/**
 * Sends accept, ignore or reject for one request. On success the row leaves the list (the list is
 * fetched again), and an accepted sender becomes the remark target.
 */
internal fun handleRequest(
    coroutineScope: CoroutineScope,
    repository: FriendRepository,
    context: Context,
    remarkTarget: MutableState<FriendRequestItem?>,
    isLoading: MutableState<Boolean>,
    requests: MutableState<List<FriendRequestItem>>,
    req: FriendRequestItem,
    action: String,
) {
    coroutineScope.launch {
        repository.handleFriendRequest(req.oid, action)
            .onSuccess {
                requests.value = requests.value.filterNot { it.oid == req.oid }
                if (action == "accept") remarkTarget.value = req
                isLoading.value = true
                repository.listFriendRequests().collect(FetchRequestsCollector(requests, context, isLoading))
            }
            .onFailure { error ->
                Toast.makeText(context, "操作失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
    }
}

/**
 * One incoming request: the sender (tap to open the profile) and the three actions.
 */
@Composable
fun RequestItem(
    req: FriendRequestItem,
    onAccept: () -> Unit,
    onIgnore: () -> Unit,
    onReject: () -> Unit,
    onUserClick: () -> Unit,
) {
    val user = req.fromUser
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f).clickable(onClick = onUserClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarWithFrame(
                    avatarPath = user.avatarPath,
                    displayName = user.name,
                    frameId = user.avatarFrameId,
                    size = 44.dp,
                )
                Spacer(Modifier.width(12.dp))
                Text(user.name, fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei, maxLines = 1)
            }
            TextButton(onClick = onIgnore) { Text("忽略", fontFamily = wqyMicrohei) }
            OutlinedButton(onClick = onReject) { Text("拒绝", fontFamily = wqyMicrohei) }
            Spacer(Modifier.width(6.dp))
            Button(onClick = onAccept) { Text("接受", fontFamily = wqyMicrohei) }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
}
