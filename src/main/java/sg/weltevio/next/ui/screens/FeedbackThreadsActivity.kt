package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import kotlinx.coroutines.flow.first
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * Shows the feedback threads of one signed-in user and closes as soon as the session no longer matches.
 */
class FeedbackThreadsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank owner counts as missing, so the screen closes before any content is set.
        val ownerOid = intent.getStringExtra(EXTRA_OWNER)?.takeIf { it.isNotBlank() }
        if (ownerOid == null) {
            finish()
            return
        }
        val initialTicketOid = intent.getStringExtra(EXTRA_TICKET)?.takeIf { it.isNotBlank() }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                var session by remember { mutableStateOf<UserSession?>(null) }
                LaunchedEffect(Unit) {
                    val initial = app.userStore.session.first()
                    // Only the first emitted session is checked. If nobody is signed in or a
                    // different user is, the screen closes without showing threads.
                    if (initial == null || initial.userOid != ownerOid) {
                        finish()
                        return@LaunchedEffect
                    }
                    // This is set only after the owner check, so threads never render for another
                    // user.
                    session = initial
                    // Any later change of the session closes the screen.
                    app.userStore.session.collect { next ->
                        if (next != initial) finish()
                    }
                }
                val user = session
                // Until the check passes, only an empty background is drawn.
                if (user == null) {
                    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
                } else {
                    FeedbackThreadsContent(
                        app = app,
                        user = user,
                        initialTicketOid = initialTicketOid,
                        onExit = { finish() },
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_OWNER = "feedback_threads_owner"
        private const val EXTRA_TICKET = "feedback_threads_ticket"

        fun open(
            context: Context,
            ownerOid: String,
            ticketOid: String? = null,
        ) {
            // A null ticketOid is stored as a null extra and read back as no initial ticket, the
            // same as a blank one.
            context.startActivity(
                Intent(context, FeedbackThreadsActivity::class.java)
                    .putExtra(EXTRA_OWNER, ownerOid)
                    .putExtra(EXTRA_TICKET, ticketOid),
            )
        }
    }
}
