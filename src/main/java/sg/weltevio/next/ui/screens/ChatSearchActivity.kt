/*
 * Hosts a Compose screen that switches between chat and message search and a user list for one
 * chat, tied to the signed-in session. It collects the current user from the auth repository and
 * finishes when no user is present. Its local state is rebuilt whenever the user's oid changes.
 * Picking a search result caches that result's chat if the repository lacks it, then opens the
 * detail screen at the matched message. The companion `open` passes an optional chat oid as an
 * extra, which seeds the search screen.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.ui.theme.NextApkTheme

/** 聊天/消息搜索页面；用户列表的查询状态用 rememberSaveable 保留。 */
class ChatSearchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                // Seeding with the cached user means the first frame has a user before the flow
                // emits, unless the cache is empty too. A null start would trigger the finish
                // effect below at once.
                val user by app.authRepository.currentUser.collectAsState(app.authRepository.getCachedCurrentUser())
                val sessionOid = user?.oid
                // Keyed on the oid, so it reruns on every session change and closes the screen
                // once the oid becomes null.
                LaunchedEffect(sessionOid) {
                    if (sessionOid == null) finish()
                }
                // Wrapping in key(sessionOid) discards the remembered and saveable state below
                // whenever the user changes. A different account then starts on the search view
                // with no open request pending.
                key(sessionOid) {
                    // Holds the oid of the chat whose users are listed, and null selects the
                    // search view. rememberSaveable keeps it across configuration changes.
                    var showingUsersForChat by rememberSaveable { mutableStateOf<String?>(null) }
                    val scope = rememberCoroutineScope()
                    // Blocks a second result from opening while one is still being handled. Plain
                    // remember means it resets to false when the activity is recreated.
                    var openingSearchResult by remember { mutableStateOf(false) }
                    BackHandler {
                        // Back first returns from the user list to search, and only then closes
                        // the activity.
                        if (showingUsersForChat != null) showingUsersForChat = null else finish()
                    }
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        val chatRepository = app.chatRepository
                        val chatOid = showingUsersForChat
                        if (chatOid == null) {
                            ChatSearchScreen(
                                repository = chatRepository,
                                onBack = { finish() },
                                onOpenChat = { oid -> ChatDetailActivity.open(this, oid, true) },
                                onOpenUsersForChat = { oid -> showingUsersForChat = oid },
                                isPro = user?.isPro == true,
                                initialConversationOid = intent.getStringExtra("search_chat_oid"),
                                onOpenResult = { result ->
                                    if (openingSearchResult) return@ChatSearchScreen
                                    openingSearchResult = true
                                    scope.launch {
                                        try {
                                            // When the result carries no chat object, nothing is
                                            // cached and the detail screen is opened by chatOid
                                            // alone.
                                            result.chat?.let { chat ->
                                                if (app.chatRepository.getChat(chat.oid) == null) {
                                                    // The chat is cached only when getChat returns null,
                                                    // so a chat already known locally is left untouched.
                                                    app.chatRepository.cacheOpenedChat(chat)
                                                }
                                            }
                                            // 带上 messageOid 打开详情页。
                                            ChatDetailActivity.open(
                                                this@ChatSearchActivity,
                                                result.chatOid,
                                                true,
                                                result.messageOid,
                                            )
                                        } catch (error: Exception) {
                                            // Any other exception from the lookup, caching or
                                            // launch ends in a short toast.
                                            error.rethrowIfCancellation()
                                            Toast.makeText(
                                                this@ChatSearchActivity,
                                                "暂时无法打开这条消息，请重试。",
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        } finally {
                                            // Cleared on success and on failure alike, so a later
                                            // tap can open another result.
                                            openingSearchResult = false
                                        }
                                    }
                                },
                            )
                        } else {
                            // The selected chat oid is handed to the user list as its initial
                            // query.
                            ChatSearchUsersScreen(
                                repository = chatRepository,
                                initialQuery = chatOid,
                                onBack = { showingUsersForChat = null },
                                onOpenChat = { oid -> ChatDetailActivity.open(this, oid, true) },
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * With chatOid left null, the extra is stored as null and the search screen gets no
         * initial conversation.
         */
        fun open(context: Context, chatOid: String? = null) {
            context.startActivity(
                Intent(context, ChatSearchActivity::class.java).putExtra("search_chat_oid", chatOid),
            )
        }
    }
}
