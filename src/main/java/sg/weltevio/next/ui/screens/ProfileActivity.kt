/*
 * Hosts the profile screen in its own full-screen activity that draws behind the system bars. The
 * repositories come from the NextApplication instance, and MyProfileScreen's navigation callbacks
 * either finish this activity or start the user profile and diary detail activities with the
 * clicked id.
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

/** 全屏个人资料页 */
class ProfileActivity : ComponentActivity() {

    companion object {
        fun open(context: Context) {
            // No extras are put on the intent, so the screen gets its data only from the
            // application's repositories.
            context.startActivity(Intent(context, ProfileActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Inset handling is left to the composed content, which lays out under the status and
        // navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A color int of 0 is fully transparent, so content shows through both bars.
        window.statusBarColor = 0
        window.navigationBarColor = 0

        // The cast throws ClassCastException unless the application class is NextApplication.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Transparent,
                ) {
                    // onBack pops this activity, while user and diary clicks stack new activities
                    // on top, so pressing back from them returns here.
                    MyProfileScreen(
                        authRepository = app.authRepository,
                        diaryRepository = app.diaryRepository,
                        chatRepository = app.chatRepository,
                        onBack = { finish() },
                        onUserClick = { userOid -> UserProfileActivity.open(this@ProfileActivity, userOid) },
                        onDiaryClick = { diaryOid -> DiaryDetailActivity.open(this@ProfileActivity, diaryOid) },
                    )
                }
            }
        }
    }
}
