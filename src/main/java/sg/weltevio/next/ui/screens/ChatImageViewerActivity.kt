/*
 * Shows a chat photo in a separate full-screen activity. open() resolves thumbnail, preview and
 * original paths from a payload map and passes them as intent extras. onCreate turns the window
 * black and hides the system bars, then reads the extras back and hands them to
 * ChatImageViewerScreen. The screen's close callback calls finish(). Both opening and closing run
 * with the transition animations disabled.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ChatImageViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero for both animation resources turns off the enter transition.
        overridePendingTransition(0, 0)
        // Lets content draw behind the system bars so the image can fill the screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = AndroidColor.BLACK
        window.navigationBarColor = AndroidColor.BLACK
        val controller = WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
            hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars reappear only briefly after a swipe from the screen edge.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // A missing extra becomes an empty string, so the screen always receives non-null paths.
        val initialThumbnailPath = intent.getStringExtra(EXTRA_THUMBNAIL_PATH).orEmpty()
        val previewPath = intent.getStringExtra(EXTRA_PREVIEW_PATH).orEmpty()
        val originalPath = intent.getStringExtra(EXTRA_ORIGINAL_PATH).orEmpty()
        setContent {
            ChatImageViewerScreen(
                primaryPath = initialThumbnailPath,
                previewPath = previewPath,
                originalPath = originalPath,
                onClose = { finish() },
            )
        }
    }

    /**
     * The overridePendingTransition call comes after super.finish() so that the exit animation is
     * suppressed as well.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_THUMBNAIL_PATH = "thumbnail_path"
        private const val EXTRA_PREVIEW_PATH = "preview_path"
        private const val EXTRA_ORIGINAL_PATH = "original_path"

        fun open(context: Context, payload: Map<String, Any?>) {
            // When there is no thumbnail path, the local_uri entry is used instead.
            val thumbnailPath = chatPhotoPath(payload, "thumbnail_path") ?: chatPhotoPath(payload, "local_uri")
            // The preview falls back to the thumbnail, and when neither exists the viewer is not
            // opened.
            val previewPath = chatPhotoPath(payload, "preview_path") ?: thumbnailPath ?: return
            val originalPath = chatPhotoPath(payload, "original_path").orEmpty()
            val intent = Intent(context, ChatImageViewerActivity::class.java)
                .putExtra(EXTRA_THUMBNAIL_PATH, thumbnailPath.orEmpty())
                .putExtra(EXTRA_PREVIEW_PATH, previewPath)
                .putExtra(EXTRA_ORIGINAL_PATH, originalPath)
            // overridePendingTransition is only available on an Activity, so other contexts start
            // the viewer with the default transition.
            if (context is Activity) {
                context.startActivity(intent)
                context.overridePendingTransition(0, 0)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
