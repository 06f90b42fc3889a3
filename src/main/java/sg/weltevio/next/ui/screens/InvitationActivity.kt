/*
 * Hosts the invitation Compose screen edge to edge, handing it the application's auth repository
 * and a back callback that finishes the activity. The companion open starts it with a plain intent
 * carrying no extras.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class InvitationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Transparent status and navigation bars, with decor not fitting system windows, let the
        // transparent Surface below draw behind the system bars.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // The cast throws ClassCastException if the running application is not a NextApplication.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                    InvitationScreen(
                        authRepository = app.authRepository,
                        onNavigateBack = { finish() },
                    )
                }
            }
        }
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, InvitationActivity::class.java))
        }
    }
}
