/*
 * Prepares diary exports as files in per-export cache directories and later copies a finished file
 * to a location the user chose. prepare requires a stored user oid and token, deletes cache
 * entries older than a day, creates a directory named from a hash of the user oid plus a random
 * UUID, and runs PrepareExportBlock under a one-hour timeout. On any failure, the directory and
 * any export already stored in the shared reference are removed. loadImage is the image step used
 * during an export: it downloads with the token into a temporary file under a byte cap, decodes a
 * downsampled bitmap and turns it upright, calling the caller's guardSession between steps.
 */
package sg.weltevio.next.data.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.DiaryImageDto

class DiaryExporter(
    private val context: Context,
    internal val api: DiaryApi,
    internal val users: UserStore,
) {
    /**
     * Redirects are not followed, so a response is used only from the requested URL; each call is
     * limited to 12 s to connect, 20 s per read and 30 s overall.
     */
    private val imageClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun prepare(
        format: DiaryExportFormat,
        range: DiaryExportRange = DiaryExportRange(),
        progress: (DiaryExportProgress) -> Unit,
    ): PreparedDiaryExport? {
        // The reference is filled inside PrepareExportBlock, so the catch below can discard an
        // export that was created before a later failure.
        val prepared = Ref.ObjectRef<PreparedDiaryExport>()
        try {
            return withContext(Dispatchers.IO) {
                // error throws IllegalStateException when either stored value is null, so nothing
                // is created without a signed-in user.
                val expectedUserOid = users.userOid.first() ?: error("请先登录")
                val expectedToken = users.authToken.first() ?: error("请先登录")
                // Stops the export once the signed-in account or its token changes.
                ensureExportOwner(this, expectedUserOid, this@DiaryExporter, expectedToken)
                // Entries older than 86,400,000 ms (24 hours) are deleted, whichever account made
                // them.
                val root = File(context.cacheDir, "diary_exports").apply {
                    mkdirs()
                    listFiles()
                        ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
                        ?.forEach { it.deleteRecursively() }
                }
                // The first 12 digest bytes give 24 hex characters, so the directory is named like
                // "<24 hex>-<uuid>" without holding the raw user oid.
                val owner = MessageDigest.getInstance("SHA-256")
                    .digest(expectedUserOid.toByteArray())
                    .take(12)
                    .joinToString("") { "%02x".format(it) }
                val dir = File(root, "$owner-${UUID.randomUUID()}").apply { if (!mkdirs()) error("暂时无法创建导出文件") }
                val completed = Ref.BooleanRef()
                try {
                    // 60 * 60 * 1000 = 3,600,000 ms; on expiry withTimeout throws a cancellation
                    // exception, which the finally and the outer catch both handle.
                    withTimeout(60 * 60 * 1000L) {
                        PrepareExportBlock(
                            dir, progress, this@DiaryExporter, range, prepared, format,
                            expectedToken, expectedUserOid, this, completed,
                        ).run()
                    }
                } finally {
                    // completed becomes true only after a non-empty file is written. An exception,
                    // a cancellation, the timeout or an export with no diaries deletes this
                    // export's directory.
                    if (!completed.element) dir.deleteRecursively()
                }
            }
        } catch (throwable: Throwable) {
            // NonCancellable lets the discard finish even when the failure is a cancellation; the
            // original throwable is then rethrown unchanged.
            withContext(NonCancellable + Dispatchers.IO) {
                prepared.element?.discard()
            }
            throw throwable
        }
    }

    suspend fun save(prepared: PreparedDiaryExport, uri: Uri) {
        withContext(Dispatchers.IO) {
            // Runs the blocking stream copy on the IO dispatcher.
            writeExport(prepared, context, uri)
        }
    }

    internal suspend fun loadImage(
        image: DiaryImageDto,
        token: String,
        directory: File,
        guardSession: suspend () -> Unit,
    ): Bitmap? {
        guardSession()
        // A null from trustedDiaryImageUrl skips the image without any network request.
        val url = trustedDiaryImageUrl(NetworkModule.FILE_BASE_URL, image.path, image.oid) ?: return null
        // The temporary file has a fixed name, so two loads into the same directory must not
        // overlap; the outer finally deletes it on every path.
        val body = File(directory, "image.tmp")
        return try {
            val request = Request.Builder().url(url).header("Authorization", "token $token").build()
            val call = imageClient.newCall(request)
            // A network IOException makes the image count as missing, but guardSession runs first,
            // so an exception it throws replaces the null result.
            val complete = try {
                coroutineScope { fetchImage(call, guardSession, body) }
            } catch (_: IOException) {
                guardSession()
                body.delete()
                return null
            }
            if (!complete) { body.delete(); return null }
            try {
                guardSession()
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(body.path, bounds)
                // Zero or negative bounds mean the file is not a decodable image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) { body.delete(); return null }
                // Double the sample size until the decoded bitmap fits the size and pixel limits.
                var sample = 1
                while (bounds.outWidth / sample > 1200 || bounds.outHeight / sample > 1200 ||
                    bounds.outWidth.toLong() / sample * (bounds.outHeight / sample) >
                    800_000L
                ) sample *= 2
                val sampled = BitmapFactory.decodeFile(
                    body.path,
                    BitmapFactory.Options().apply {
                        inSampleSize = sample
                        // RGB_565 uses two bytes per pixel and drops alpha, halving memory against
                        // ARGB_8888.
                        inPreferredConfig = Bitmap.Config.RGB_565
                    },
                ) ?: run { body.delete(); return null }
                val oriented = orientExportBitmap(sampled, body)
                body.delete()
                oriented
            } catch (_: IOException) {
                guardSession(); body.delete(); null
            }
        } finally {
            body.delete()
        }
    }

    /**
     * Downloads the image into [body]. False means the server refused it, or the body was empty or
     * larger than MAX_IMAGE_BYTES; a network failure throws an IOException.
     */
    private suspend fun fetchImage(call: Call, guardSession: suspend () -> Unit, body: File): Boolean {
        // use closes the response on every return, including the early false results.
        call.await().use { response ->
            guardSession()
            if (!response.isSuccessful) return false
            val source = response.body ?: return false
            // contentLength is -1 when the length is unknown, which passes this check and leaves
            // the cap to the running total below.
            if (source.contentLength() > MAX_IMAGE_BYTES) return false
            var total = 0L
            source.byteStream().use { input ->
                body.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        total += read
                        // The running total enforces the cap when the length is not declared.
                        if (total > MAX_IMAGE_BYTES) return false
                        output.write(buffer, 0, read)
                    }
                }
            }
            // A response with no bytes counts as failed.
            return total > 0L
        }
    }

    /**
     * Bridges OkHttp's callback API to suspension: enqueue resumes the coroutine from the
     * callback, and cancelling the coroutine cancels the call.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(awaitCancellation(this))
        enqueue(awaitCallback(continuation))
    }

    companion object {
        private const val MAX_IMAGE_BYTES = 20L * 1024 * 1024
    }
}

/** Cancels the HTTP call when the waiting coroutine is cancelled. */
private fun awaitCancellation(call: Call): (Throwable?) -> Unit = { call.cancel() }

/** Resumes the waiting coroutine with the response, or with the failure. */
private fun awaitCallback(continuation: CancellableContinuation<Response>): Callback = object : Callback {
    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }
}

/**
 * Turns the decoded bitmap upright by the EXIF orientation of its file. The bitmap is returned
 * unchanged when the file has no orientation or it cannot be read.
 */
private fun orientExportBitmap(bitmap: Bitmap, file: File): Bitmap {
    val orientation = try {
        ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (_: IOException) {
        ExifInterface.ORIENTATION_NORMAL
    }
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses 270° with
        // the same mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { postRotate(90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { postRotate(270f); postScale(-1f, 1f) }
        else -> return bitmap
    }
    // Filtering smooths the transformed pixels; createBitmap can return the same instance, which
    // must then not be recycled.
    val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    if (oriented !== bitmap) bitmap.recycle()
    return oriented
}

/** Copies the prepared file to the location the user picked, replacing what was there. */
internal fun writeExport(prepared: PreparedDiaryExport, context: Context, uri: Uri) {
    // Mode "wt" truncates the target, so a shorter export leaves no bytes from the previous file;
    // a null stream becomes an IOException.
    val output = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("无法写入所选位置，请重试")
    output.use { stream -> prepared.file.inputStream().use { it.copyTo(stream) } }
}
