package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * Hosts the liked (lit) history; an entry opens its diary's detail.
 */
class LikedHistoryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                LikedHistoryScreen(
                    diaryRepository = app.diaryRepository,
                    onDismiss = { finish() },
                    onNavigateToDiaryDetail = { diaryOid -> DiaryDetailActivity.open(this, diaryOid) },
                )
            }
        }
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, LikedHistoryActivity::class.java))
        }
    }
}
