/*
 * Hosts the diary calendar in its own activity. open passes a pro flag as an extra. onCreate reads
 * the flag and renders DiaryCalendarRoute inside NextApkTheme with the application's diary
 * repository, finishing when the route goes back.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class DiaryCalendarActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_IS_PRO = "is_pro"

        fun open(context: Context, isPro: Boolean) {
            context.startActivity(
                Intent(context, DiaryCalendarActivity::class.java).putExtra(EXTRA_IS_PRO, isPro)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The cast requires the application class to be NextApplication, which supplies the shared
        // diaryRepository.
        val app = application as NextApplication
        // An absent extra is treated as a non-pro user.
        val isProUser = intent.getBooleanExtra(EXTRA_IS_PRO, false)
        setContent {
            NextApkTheme {
                DiaryCalendarRoute(
                    diaryRepository = app.diaryRepository,
                    isProUser = isProUser,
                    onBack = ::finish
                )
            }
        }
    }
}
