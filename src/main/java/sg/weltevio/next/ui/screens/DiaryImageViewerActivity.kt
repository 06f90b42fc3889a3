package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.ArrayList
import sg.weltevio.next.domain.model.DiaryImage

/**
 * 日记图片全屏查看（独立 Activity，与系统栏一起全屏）。
 */
internal class DiaryImageViewerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        // Draws under the system bars; light bar icons stay off because the window behind them is
        // black.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        val paths = intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS).orEmpty()
        val oids = intent.getStringArrayListExtra(EXTRA_DIARY_OIDS).orEmpty()
        val contents = intent.getStringArrayListExtra(EXTRA_DIARY_CONTENTS).orEmpty()
        // Negative indexes are clamped to 0; values past the end are passed through unchanged.
        val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceAtLeast(0)

        setContent {
            DiaryImageViewerScreen(
                imagePaths = paths,
                diaryOids = oids,
                diaryContents = contents,
                startIndex = startIndex,
                onDismiss = { finish() },
                onOpenDiary = { oid -> DiaryDetailActivity.open(this, oid) },
            )
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the exit has no animation, matching the entry.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_IMAGE_PATHS = "image_paths"
        private const val EXTRA_DIARY_OIDS = "diary_oids"
        private const val EXTRA_DIARY_CONTENTS = "diary_contents"
        private const val EXTRA_START_INDEX = "start_index"

        fun open(context: Context, images: List<DiaryImage>, startIndex: Int) {
            // Nulls become empty strings so the three lists keep equal length and stay aligned by
            // index, as the viewer reads them in parallel.
            val paths = ArrayList(images.map { it.path.orEmpty() })
            val oids = ArrayList(images.map { it.diaryOid.orEmpty() })
            val contents = ArrayList(images.map { it.diaryContent.orEmpty() })
            val intent = Intent(context, DiaryImageViewerActivity::class.java)
                .putStringArrayListExtra(EXTRA_IMAGE_PATHS, paths)
                .putStringArrayListExtra(EXTRA_DIARY_OIDS, oids)
                .putStringArrayListExtra(EXTRA_DIARY_CONTENTS, contents)
                .putExtra(EXTRA_START_INDEX, startIndex)
            // Only an Activity has a transition to override, so other contexts just start the
            // viewer.
            if (context is Activity) {
                context.startActivity(intent)
                @Suppress("DEPRECATION")
                context.overridePendingTransition(0, 0)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
