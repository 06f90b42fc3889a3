/*
 * Shows the friends feature in one Compose activity that switches between a friend list and a
 * friend-requests view without starting a second activity. A saveable boolean picks the visible
 * screen. The list screen sets it to true, and both the requests screen's back callback and the
 * system back handler set it back to false. Both screens get their repositories from the
 * application object, and taps on a profile or chat open other activities.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * 친구 목록 Activity + 친구 요청 화면 토글 (sub-screen 전환).
 */
class FriendListActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The cast throws ClassCastException unless the application class is NextApplication.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                // rememberSaveable keeps the requests view selected across configuration changes
                // such as rotation.
                var showRequests by rememberSaveable { mutableStateOf(false) }
                // This handler is enabled only while requests are shown, so back returns to the
                // list. On the list, back falls through to the default behavior, which finishes
                // the activity.
                BackHandler(enabled = showRequests) { showRequests = false }
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (showRequests) {
                        FriendRequestsScreen(
                            friendRepository = app.friendRepository,
                            onBack = { showRequests = false },
                            onOpenProfile = { oid ->
                                UserProfileActivity.open(this@FriendListActivity, oid)
                            }
                        )
                    } else {
                        FriendListScreen(
                            friendRepository = app.friendRepository,
                            authRepository = app.authRepository,
                            onBack = { finish() },
                            onOpenRequests = { showRequests = true },
                            onOpenChat = { chatOid ->
                                ChatDetailActivity.open(this@FriendListActivity, chatOid)
                            },
                            onOpenProfile = { oid -> UserProfileActivity.open(this@FriendListActivity, oid) }
                        )
                    }
                }
            }
        }
    }

    companion object {
        fun open(context: Context) {
            // The intent carries no extras because the activity reads none.
            context.startActivity(Intent(context, FriendListActivity::class.java))
        }
    }
}
