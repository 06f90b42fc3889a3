/*
 * Picks, shrinks and uploads a collection cover image, then records the result in the caller's
 * Compose state. uploadCollectionCover hands the picked media to uploadCompressedDiaryImage and
 * applies the outcome to the MutableState holders it receives. uploadCompressedDiaryImage reads
 * the bytes off the main thread, decodes with subsampling, scales and encodes to WebP, then passes
 * the bytes to the repository. Read or encode IOExceptions and repository failures both reach the
 * caller as a failed Result.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.LocalMedia


internal suspend fun uploadCollectionCover(
    context: Context,
    media: LocalMedia,
    repository: DiaryRepository,
    uploadProgress: MutableState<Float>,
    scope: CoroutineScope,
    sessionUploadedCoverOid: MutableState<String?>,
    coverOid: MutableState<String?>,
    coverRemotePath: MutableState<String?>,
    localCoverUri: MutableState<Uri?>,
    coverChanged: MutableState<Boolean>,
    uploadingCover: MutableState<Boolean>
) {
    // Covers are always processed with the larger Pro size limit, whatever the user's plan.
    uploadCompressedDiaryImage(
        context,
        media.uri,
        repository,
        true,
        "collection-cover",
        { progress -> uploadProgress.value = progress }
    ).onSuccess { image ->
        discardSessionUploadedCover(scope, sessionUploadedCoverOid, repository, image.oid)
        coverOid.value = image.oid
        coverRemotePath.value = image.path
        localCoverUri.value = null
        coverChanged.value = true
        // Remembering the new oid lets the next successful upload pass it to
        // discardSessionUploadedCover.
        sessionUploadedCoverOid.value = image.oid
        // uploadingCover is cleared on both the success and the failure path.
        uploadingCover.value = false
    }.onFailure { error ->
        uploadingCover.value = false
        // The local preview is dropped on failure as well as on success, so the screen never keeps
        // showing an image that was not uploaded.
        localCoverUri.value = null
        Toast.makeText(context, error.message ?: "封面上传失败", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Reads a picked image, scales its long side down to 2560 px (Pro) or 1920 px, encodes it as WebP
 * and uploads it as a diary image named after namePrefix. Reading or encoding failures come back
 * as a failed Result, like upload failures.
 */
internal suspend fun uploadCompressedDiaryImage(
    context: Context,
    uri: Uri,
    repository: DiaryRepository,
    isPro: Boolean,
    namePrefix: String,
    onProgress: (Float) -> Unit,
): Result<DiaryImage> {
    val encoded = try {
        withContext(Dispatchers.Default) {
            // A null stream from the resolver is reported as an IOException, so it becomes a
            // failed Result.
            val source = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("图片读取失败")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
            val maxSide = if (isPro) 2560 else 1920
            // Decoding at a power-of-two sample first keeps large photos from filling memory.
            var sample = 1
            // Example: a 6000x4000 photo with maxSide 1920 gives 6000/2 = 3000 >= 1920, so sample
            // becomes 2, then 6000/4 = 1500 stops the loop. The photo decodes at about 3000x2000.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(
                source, 0, source.size,
                BitmapFactory.Options().apply { inSampleSize = sample }
            ) ?: throw IOException("图片读取失败")
            // Continuing the example, scale = 1920/3000 = 0.64, giving about 1920x1280. Images
            // already within maxSide get a scale of 1 and are kept unscaled.
            val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                decoded
            }
            val output = ByteArrayOutputStream()
            @Suppress("DEPRECATION")
            val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
            if (!bitmap.compress(format, 85, output)) throw IOException("图片压缩失败")
            Triple(output.toByteArray(), bitmap.width, bitmap.height)
        }
    } catch (e: IOException) {
        // Only IOException is converted to a failure here. Other exceptions from the block
        // propagate to the caller.
        return Result.failure(e)
    }
    val (bytes, width, height) = encoded
    // The timestamp suffix gives each upload a distinct file name under the same prefix.
    return repository.uploadDiaryImage(
        bytes = bytes,
        fileName = "$namePrefix-${System.currentTimeMillis()}.webp",
        mimeType = "image/webp",
        width = width,
        height = height,
        onProgress = onProgress,
    )
}
