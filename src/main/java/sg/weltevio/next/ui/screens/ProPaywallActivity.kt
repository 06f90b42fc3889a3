/*
 * Shows the Pro paywall in its own activity. open() sends the ProPaywallEntry constant's name as
 * an extra, and onCreate turns it back into an entry to compose ProPaywallScreen. Closing finishes
 * with a slide-down exit.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import sg.weltevio.next.R
import sg.weltevio.next.ui.components.ProPaywallEntry
import sg.weltevio.next.ui.components.ProPaywallScreen
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * 独立的 Pro 付费墙 Activity。
 * 使用 Intent extra 传递 entry 参数即可在任意页面弹出。
 */
class ProPaywallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // valueOf throws on a name that isn't a constant. That case and a missing extra both fall
        // back to DiaryImages.
        val entry = intent.getStringExtra(EXTRA_ENTRY)?.let {
            runCatching { ProPaywallEntry.valueOf(it) }.getOrDefault(ProPaywallEntry.DiaryImages)
        } ?: ProPaywallEntry.DiaryImages

        setContent {
            NextApkTheme {
                ProPaywallScreen(
                    entry = entry,
                    onClose = { finish() },
                )
            }
        }
    }

    /**
     * Overriding finish gives calls that go through it, such as onClose, the stay/slide_out_down
     * exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    companion object {
        private const val EXTRA_ENTRY = "entry"

        fun open(context: Context, entry: ProPaywallEntry) {
            val intent = Intent(context, ProPaywallActivity::class.java)
                .putExtra(EXTRA_ENTRY, entry.name)
            // overridePendingTransition needs an Activity. Other contexts start the paywall
            // without the slide-in animation.
            if (context is Activity) {
                context.startActivity(intent)
                context.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
