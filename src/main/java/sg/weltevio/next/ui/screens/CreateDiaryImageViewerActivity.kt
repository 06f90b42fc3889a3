/*
 * Shows a full-screen, black, immersive viewer for a list of image model strings, opening at a
 * chosen index. The companion's open packs the list and start index into intent extras, and
 * onCreate reads them back with fallbacks and hands them to CreateDiaryImageViewerScreen. Its
 * close callback finishes the activity. Both opening and finishing pass zero animations to
 * overridePendingTransition, so the viewer appears and disappears without a transition.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class CreateDiaryImageViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Disables the entry animation on this side too, matching the call made in open.
        overridePendingTransition(0, 0)
        // Content draws behind the system bars, so the black bar colours and hidden bars below
        // give an edge-to-edge black frame.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // The bars stay hidden until the user swipes, and then show only briefly.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // A missing extra gives an empty list rather than a crash.
        val modelStrings = intent.getStringArrayListExtra(EXTRA_IMAGE_MODELS) ?: arrayListOf()
        // Only the lower bound is clamped here, so -3 becomes 0 while a too-large index is passed
        // on unchanged.
        val initialIndex = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceAtLeast(0)

        setContent {
            CreateDiaryImageViewerScreen(
                models = modelStrings,
                initialIndex = initialIndex,
                onClose = {
                    finish()
                }
            )
        }
    }

    /**
     * Closing through onClose goes through this override, so the exit animation is suppressed
     * after super.finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_IMAGE_MODELS = "image_models"
        private const val EXTRA_START_INDEX = "start_index"

        fun open(context: Context, models: List<String>, startIndex: Int) {
            // An empty list starts nothing, so the viewer always opens with at least one model
            // when launched this way.
            if (models.isEmpty()) return
            val intent = Intent(context, CreateDiaryImageViewerActivity::class.java).apply {
                // The list is copied into an ArrayList because putStringArrayListExtra only
                // accepts that type.
                putStringArrayListExtra(EXTRA_IMAGE_MODELS, ArrayList(models))
                putExtra(EXTRA_START_INDEX, startIndex)
            }
            // overridePendingTransition exists only on Activity, so other contexts start the
            // viewer with the default transition.
            if (context is Activity) {
                context.startActivity(intent)
                context.overridePendingTransition(0, 0)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
