package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class CreateDiaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent, undimmed, edge-to-edge window lets the screen underneath stay visible
        // behind the composed route.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A missing or unknown style name falls back to CLASSIC instead of throwing from valueOf.
        val launchStyle = intent.getStringExtra(EXTRA_LAUNCH_STYLE)
            ?.let { raw -> runCatching { ComposerLaunchStyle.valueOf(raw) }.getOrNull() }
            ?: ComposerLaunchStyle.CLASSIC
        // Missing extras give a 1×1 box at the origin. Width and height never drop below 1, so a
        // passed 0.5 becomes 1.
        val sourceBounds = ComposerSourceBounds(
            left = intent.getFloatExtra(EXTRA_SOURCE_LEFT, 0f),
            top = intent.getFloatExtra(EXTRA_SOURCE_TOP, 0f),
            width = intent.getFloatExtra(EXTRA_SOURCE_WIDTH, 1f).coerceAtLeast(1f),
            height = intent.getFloatExtra(EXTRA_SOURCE_HEIGHT, 1f).coerceAtLeast(1f),
        )
        val draftPreview = intent.getStringExtra(EXTRA_DRAFT_PREVIEW).orEmpty()
        val container = application as NextApplication
        // The entry animation runs only on a fresh launch, not on recreation from saved state.
        val animateOnEntry = savedInstanceState == null
        setContent {
            NextApkTheme {
                CreateDiaryTransitionRoute(
                    launchStyle = launchStyle,
                    sourceBounds = sourceBounds,
                    draftPreview = draftPreview,
                    animateOnEntry = animateOnEntry,
                    container = container,
                    onClosed = { saved, publishedDraftClientId ->
                        setResult(
                            RESULT_OK,
                            Intent()
                                .putExtra(EXTRA_SAVED, saved)
                                .putExtra(EXTRA_PUBLISHED_DRAFT_CLIENT_ID, publishedDraftClientId),
                        )
                        finishWithoutAnimation()
                    },
                )
            }
        }
        // Turns off the default open transition. Closing does the same in finishWithoutAnimation.
        overridePendingTransition(0, 0)
    }

    /**
     * Calls super.finish() and then clears the exit transition, so closing shows no system
     * animation.
     */
    private fun finishWithoutAnimation() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * These two keys are the public result extras. The caller reads them after RESULT_OK.
         */
        const val EXTRA_SAVED = "create_diary_saved"
        const val EXTRA_PUBLISHED_DRAFT_CLIENT_ID = "published_draft_client_id"
        private const val EXTRA_LAUNCH_STYLE = "create_diary_launch_style"
        private const val EXTRA_SOURCE_LEFT = "create_diary_source_left"
        private const val EXTRA_SOURCE_TOP = "create_diary_source_top"
        private const val EXTRA_SOURCE_WIDTH = "create_diary_source_width"
        private const val EXTRA_SOURCE_HEIGHT = "create_diary_source_height"
        private const val EXTRA_DRAFT_PREVIEW = "create_diary_draft_preview"

        /**
         * Writes exactly the extras that onCreate reads, so key names and types must stay in step.
         */
        internal fun createIntent(
            context: Context,
            launchStyle: ComposerLaunchStyle,
            sourceBounds: ComposerSourceBounds,
            draftPreview: String,
        ): Intent {
            return Intent(context, CreateDiaryActivity::class.java)
                .putExtra(EXTRA_LAUNCH_STYLE, launchStyle.name)
                .putExtra(EXTRA_SOURCE_LEFT, sourceBounds.left)
                .putExtra(EXTRA_SOURCE_TOP, sourceBounds.top)
                .putExtra(EXTRA_SOURCE_WIDTH, sourceBounds.width)
                .putExtra(EXTRA_SOURCE_HEIGHT, sourceBounds.height)
                .putExtra(EXTRA_DRAFT_PREVIEW, draftPreview)
        }
    }
}
