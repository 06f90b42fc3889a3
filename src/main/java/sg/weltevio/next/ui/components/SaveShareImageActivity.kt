/*
 * Handles a "save to gallery" share target: it resolves the image URI, decodes it off the main
 * thread, saves it and closes itself. The URI comes from the intent data or, failing that, the
 * EXTRA_IMAGE_URI string extra. Every path ends with a short toast and finish(), so the activity
 * never stays open.
 */
package sg.weltevio.next.ui.components

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 系统分享菜单里「保存到相册」的落点：读取传入的图片并保存到相册，提示结果后关闭本页。
 */
class SaveShareImageActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent data wins over the extra, and the extra is parsed only when the data is null.
        val imageUri = intent.data ?: intent.getStringExtra(EXTRA_IMAGE_URI)?.let { Uri.parse(it) }
        // With no URI there is nothing to decode, so the code reports failure and returns before
        // starting any coroutine.
        if (imageUri == null) {
            Toast.makeText(this, "保存到相册失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        lifecycleScope.launch {
            // Opening and decoding the stream run on the IO dispatcher, and the code resumes on
            // the main thread for the toast.
            val saved = withContext(Dispatchers.IO) {
                // Any exception from opening or decoding becomes a null bitmap, so it is reported
                // as a failed save rather than a crash.
                val bitmap = try {
                    // A null stream or an undecodable image also gives null, and use closes the
                    // stream either way.
                    contentResolver.openInputStream(imageUri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } catch (e: Exception) {
                    null
                }
                // The && short-circuits, so the gallery save runs only when a bitmap was decoded.
                bitmap != null && saveShareBitmapToGallery(this@SaveShareImageActivity, bitmap)
            }
            Toast.makeText(
                this@SaveShareImageActivity,
                if (saved) "已保存到相册" else "保存到相册失败",
                Toast.LENGTH_SHORT,
            ).show()
            // The activity finishes only after the result toast is shown.
            finish()
        }
    }

    companion object {
        const val EXTRA_IMAGE_URI = "extra_image_uri"
    }
}
