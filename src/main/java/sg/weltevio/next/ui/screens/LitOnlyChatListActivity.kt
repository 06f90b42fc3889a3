/*
 * Shows the chat list with litOnlyMode set, inside the app theme and a full-screen background
 * surface. The chat repository comes from the shared NextApplication instance. Taps on a chat open
 * ChatDetailActivity with readOnly set, profile taps open UserProfileActivity, and back closes
 * this activity.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class LitOnlyChatListActivity : ComponentActivity() {
    companion object {
        fun open(context: Context) {
            // Starts a new instance each call and passes no extras.
            context.startActivity(Intent(context, LitOnlyChatListActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws edge to edge behind the system bars, so the composed content must
        // handle the insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // This cast requires the process's Application to be NextApplication.
        val app = application as NextApplication

        setContent {
            NextApkTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ChatListScreen(
                        chatRepository = app.chatRepository,
                        onEnterChat = { chatOid -> ChatDetailActivity.open(this, chatOid, readOnly = true) },
                        onViewProfile = { userOid -> UserProfileActivity.open(this, userOid) },
                        onBack = { finish() },
                        litOnlyMode = true,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
