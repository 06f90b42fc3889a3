package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * Takes an image URI from the intent and shows the friend picker for sharing it; both done and
 * back simply close the activity.
 */
class ShareImageToFriendActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The string extra is read first; intent.data is the fallback when only the data URI was
        // set.
        val imageUri =
            intent.getStringExtra(EXTRA_IMAGE_URI)?.let { Uri.parse(it) } ?: intent.data
        // With no URI there is nothing to share, so the activity closes and the return skips
        // setContent.
        if (imageUri == null) {
            Toast.makeText(this, "分享图读取失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val app = application as NextApplication
        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ShareImageToFriendScreen(
                        imageUri = imageUri,
                        friendRepository = app.friendRepository,
                        authRepository = app.authRepository,
                        chatRepository = app.chatRepository,
                        onDone = { finish() },
                        onBack = { finish() }
                    )
                }
            }
        }
    }

    companion object {
        const val EXTRA_IMAGE_URI = "extra_image_uri"

        /**
         * The URI goes in as both data and extra because the read-permission grant covers the data
         * URI, letting this activity open a content URI it doesn't own.
         */
        fun open(context: Context, imageUri: Uri) {
            context.startActivity(
                Intent(context, ShareImageToFriendActivity::class.java)
                    .setDataAndType(imageUri, "image/png")
                    .putExtra(EXTRA_IMAGE_URI, imageUri.toString())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}
