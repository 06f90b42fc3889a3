package sg.weltevio.next.data.import_

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The long side an archive image may keep; larger images are scaled down by powers of two.
 */
private const val MAX_IMAGE_SIDE = 4096
private const val JPEG_QUALITY = 90

/**
 * Re-encoded bytes for one archive image. The generated equals compares bytes by reference.
 */
data class KehuaImageUploadPayload(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String,
)

/**
 * Re-encodes an archive image as JPEG when it cannot go up as it is: HEIC/HEIF files, and images
 * whose long side exceeds [MAX_IMAGE_SIDE]. Returns null when the file can be sent unchanged, or
 * when it cannot be decoded, in which case the caller sends the original file.
 */
internal fun prepareKehuaImageUpload(context: Context, file: File, name: String): KehuaImageUploadPayload? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val longSide = maxOf(bounds.outWidth, bounds.outHeight)
    val isHeif = name.substringAfterLast('.', "").lowercase() in setOf("heic", "heif")
    if (!isHeif && longSide <= MAX_IMAGE_SIDE) return null

    var sampleSize = 1
    while (longSide / sampleSize > MAX_IMAGE_SIDE) sampleSize *= 2
    val bitmap = BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize },
    ) ?: return null
    val out = ByteArrayOutputStream()
    try {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) return null
    } finally {
        bitmap.recycle()
    }
    return KehuaImageUploadPayload(
        bytes = out.toByteArray(),
        mimeType = "image/jpeg",
        fileName = name.substringBeforeLast('.') + ".jpg",
    )
}
