/*
 * Takes an image URI, lists the signed-in user's friends, and sends the image as a chat message to
 * the friend who is tapped. The activity reads the URI and then hosts ShareImageToFriendScreen.
 * That screen collects the friend list flow and shows a spinner, an empty message or the list. A
 * tap calls sendToFriend, which opens the chat, builds an upload payload, sends it and finishes
 * the activity on success. One shared MutableState holds the oid of the friend being sent to; it
 * blocks a second send while one is running and marks which row shows a spinner.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.data.model.UserDto
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.theme.wqyMicrohei
import java.util.UUID

class ShareImageToFriendActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The string extra wins, and intent.data is read only when the extra is absent; open()
        // sets both, so either path yields the same URI.
        val imageUri =
            intent.getStringExtra(EXTRA_IMAGE_URI)?.let { Uri.parse(it) } ?: intent.data
        // Without an image there is nothing to send, so the activity shows a toast and finishes
        // before composing any UI.
        if (imageUri == null) {
            Toast.makeText(this, "分享图读取失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The repositories come from the application object, and this cast throws if the
        // Application is of another type.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Both a finished send and the back button call finish(), which returns to
                    // whatever launched this activity.
                    ShareImageToFriendScreen(
                        imageUri = imageUri,
                        friendRepository = app.friendRepository,
                        authRepository = app.authRepository,
                        chatRepository = app.chatRepository,
                        onSent = { finish() },
                        onNavigateBack = { finish() }
                    )
                }
            }
        }
    }

    companion object {
        const val EXTRA_IMAGE_URI = "extra_image_uri"

        /**
         * The read-permission grant covers the URI set as intent data, and the MIME type is always
         * image/png whatever the image really is. The same URI also travels as a string extra,
         * which onCreate reads first.
         */
        fun open(context: Context, imageUri: Uri) {
            context.startActivity(
                Intent(context, ShareImageToFriendActivity::class.java)
                    .setDataAndType(imageUri, "image/png")
                    .putExtra(EXTRA_IMAGE_URI, imageUri.toString())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareImageToFriendScreen(
    imageUri: Uri,
    friendRepository: FriendRepository,
    authRepository: AuthRepository,
    chatRepository: ChatRepository,
    onNavigateBack: () -> Unit,
    onSent: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The value starts from getCachedCurrentUser, so the Pro check in sendToFriend has a user
    // before the flow's first emission.
    val currentUser = authRepository.currentUser.collectAsState(
        initial = authRepository.getCachedCurrentUser(),
    )
    var friends by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // This is kept as a MutableState object rather than a delegated var so that sendToFriend,
    // which runs outside composition, can read and write it.
    val sendingFriendOid = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the collection starts once when the screen enters composition and is
    // cancelled when it leaves. Each emission either replaces the list or shows a toast.
    LaunchedEffect(Unit) {
        friendRepository.listFriends().collect { result ->
            result
                .onSuccess { friends = it }
                .onFailure {
                    Toast.makeText(context, "好友列表加载失败: ${it.message}", Toast.LENGTH_SHORT).show()
                }
            // The flag is cleared after every emission, success or failure, so a failed first load
            // falls through to the empty-state message instead of spinning forever.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(painterResource(id = R.drawable.ic_left), contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Order matters here: loading is checked first, so the empty message is not shown
            // before the first result arrives.
            when {
                isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }

                friends.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "暂无可发送的好友",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            fontFamily = wqyMicrohei,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "添加好友后，就可以把动态分享图直接发到聊天里。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = wqyMicrohei,
                        )
                    }
                }

                else -> {
                    // Padding from the navigation-bar insets keeps the last rows above the system
                    // bar.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = WindowInsets.navigationBars.asPaddingValues(),
                    ) {
                        // Keying by oid ties each row and its spinner to the friend even when the
                        // list is replaced; LazyColumn requires these keys to be unique.
                        items(friends, key = { it.oid }) { dto ->
                            Box(modifier = Modifier.fillMaxWidth()) {
                                FriendItem(
                                    friend = dto,
                                    onClick = {
                                        sendToFriend(
                                            scope = scope,
                                            sendingFriendOid = sendingFriendOid,
                                            repository = chatRepository,
                                            context = context,
                                            uri = imageUri,
                                            currentUser = currentUser,
                                            onSent = onSent,
                                            dto = dto,
                                        )
                                    },
                                )
                                // Only the row whose oid matches the send in flight shows the
                                // spinner. The other rows still take taps, but sendToFriend
                                // ignores them until sendingFriendOid is cleared.
                                if (sendingFriendOid.value == dto.oid) {
                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .align(Alignment.CenterEnd)
                                            .padding(end = 16.dp)
                                            .size(22.dp),
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The steps run in order on the screen's coroutine scope: open the chat, prepare the payload, send
 * it, then cache the returned message.
 */
private fun sendToFriend(
    scope: CoroutineScope,
    sendingFriendOid: MutableState<String?>,
    repository: ChatRepository,
    context: Context,
    uri: Uri,
    currentUser: State<User?>,
    onSent: () -> Unit,
    dto: UserDto,
) {
    // Only one send at a time; taps are ignored while a send is in progress.
    if (sendingFriendOid.value != null) return
    // The oid is set before launching, so a tap that arrives before the coroutine starts already
    // sees a non-null value and returns.
    sendingFriendOid.value = dto.oid
    scope.launch {
        // Every early return clears sendingFriendOid first; otherwise all later taps would be
        // ignored.
        val chat = repository.openChat(friendOid = dto.oid).getOrElse { error ->
            sendingFriendOid.value = null
            Toast.makeText(context, "无法开启会话: ${error.message}", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // A null user counts as not Pro.
        val isPro = currentUser.value?.isPro == true
        val payload = prepareChatPhotoUpload(context, uri, isPro, false)
        if (payload == null) {
            sendingFriendOid.value = null
            Toast.makeText(context, "分享图读取失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // A fresh random UUID is generated as the client message id on each call, so each tap's
        // send gets its own id.
        val result = repository.sendChatImageMessage(
            chatOid = chat.oid,
            clientMessageId = UUID.randomUUID().toString(),
            payload = payload,
        )
        // The flag is cleared before the result is handled, so a failure leaves every row tappable
        // again; on success the screen finishes anyway.
        sendingFriendOid.value = null
        result
            .onSuccess { message ->
                repository.cacheMessage(chat.oid, message)
                Toast.makeText(context, "已发送给 ${dto.name}", Toast.LENGTH_SHORT).show()
                onSent()
            }
            .onFailure {
                // After a failure the screen stays open, so the user can retry or choose another
                // friend.
                Toast.makeText(context, "发送失败: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
