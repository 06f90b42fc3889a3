/*
 * Hosts the liked-history screen in an edge-to-edge Compose activity. open starts it from a
 * Context, and onCreate takes the shared diary repository from the application, then wraps the
 * screen in the app theme and a full-size background surface. Dismissing finishes the activity,
 * and picking a diary opens its detail activity with that diary's id.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

/** 点亮记录页：我的页「条点亮」进入。 */
class LikedHistoryActivity : ComponentActivity() {

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, LikedHistoryActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast throws ClassCastException unless the application class is NextApplication.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                // The surface paints the theme background across the whole window.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    LikedHistoryScreen(
                        diaryRepository = app.diaryRepository,
                        onDismiss = { finish() },
                        onNavigateToDiaryDetail = { diaryOid -> DiaryDetailActivity.open(this, diaryOid) },
                    )
                }
            }
        }
    }
}
