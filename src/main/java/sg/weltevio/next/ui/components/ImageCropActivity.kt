/*
 * Hosts a full-screen image crop screen and hands its outcome back to the launching activity.
 * Callers build the launch intent with createIntent, whose extra keys are the same ones onCreate
 * reads. The user's choice then becomes the activity result: cancelled on dismiss, or OK carrying
 * the cropped image URI as a string.
 */
package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.ui.theme.NextApkTheme

class ImageCropActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off system-window fitting so the Compose content can draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val sourceUri = intent.getStringExtra(EXTRA_SOURCE_URI)
        // A missing extra defaults to 1, and zero or negative values are raised to 1, so a launch
        // with X=0 and Y=16 gives the screen a 1:16 ratio and never a zero side.
        val aspectRatioX = intent.getIntExtra(EXTRA_ASPECT_RATIO_X, 1).coerceAtLeast(1)
        val aspectRatioY = intent.getIntExtra(EXTRA_ASPECT_RATIO_Y, 1).coerceAtLeast(1)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "裁切图片"
        val sourceImageUri = sourceUri?.let(Uri::parse)

        // Without a source URI the activity returns a cancelled result straight away and never
        // sets any content.
        if (sourceImageUri == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        setContent {
            NextApkTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ImageCropScreen(
                        sourceUri = sourceImageUri,
                        aspectRatioX = aspectRatioX,
                        aspectRatioY = aspectRatioY,
                        title = title,
                        onDismiss = {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        },
                        onConfirm = { croppedUri ->
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra(EXTRA_RESULT_URI, croppedUri.toString())
                            )
                            finish()
                        }
                    )
                }
            }
        }
    }

    companion object {
        const val EXTRA_SOURCE_URI = "extra_source_uri"
        const val EXTRA_ASPECT_RATIO_X = "extra_aspect_ratio_x"
        const val EXTRA_ASPECT_RATIO_Y = "extra_aspect_ratio_y"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_RESULT_URI = "extra_result_uri"

        /**
         * Stores the source URI as a string because onCreate reads it with getStringExtra.
         */
        fun createIntent(
            context: Context,
            sourceUri: Uri,
            aspectRatioX: Int,
            aspectRatioY: Int,
            title: String
        ): Intent {
            return Intent(context, ImageCropActivity::class.java).apply {
                putExtra(EXTRA_SOURCE_URI, sourceUri.toString())
                putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX)
                putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY)
                putExtra(EXTRA_TITLE, title)
            }
        }
    }
}
