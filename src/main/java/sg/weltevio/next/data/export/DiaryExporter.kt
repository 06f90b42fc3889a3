package sg.weltevio.next.data.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.DiaryImageDto

class DiaryExporter(
    private val context: Context,
    private val api: DiaryApi,
    private val users: UserStore,
) {
    /**
     * Redirects are never followed, so each request goes only to the URL built by
     * trustedDiaryImageUrl. callTimeout caps the whole request at 30 seconds.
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
    ): PreparedDiaryExport {
        var prepared: PreparedDiaryExport? = null
        try {
            return withContext(Dispatchers.IO) {
                val expectedUserOid = users.userOid.first() ?: error("请先登录")
                val expectedToken = users.authToken.first() ?: error("请先登录")
                // Stops the export once the signed-in account or its token changes.
                suspend fun guardSession() {
                    ensureActive()
                    checkExportOwner(expectedUserOid, users.userOid.first())
                    if (users.authToken.first() != expectedToken) {
                        throw IllegalStateException("登录状态已变化，导出已停止，请重试。")
                    }
                }
                guardSession()
                val root = File(context.cacheDir, "diary_exports").apply {
                    mkdirs()
                    // Before a new export starts, anything under diary_exports last modified more
                    // than 24 hours ago is removed.
                    listFiles()
                        ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
                        ?.forEach { it.deleteRecursively() }
                }
                // The directory prefix is the first 12 bytes of the SHA-256 of the user oid, as 24
                // hex characters, so the raw oid never appears in a file name.
                val owner = MessageDigest.getInstance("SHA-256")
                    .digest(expectedUserOid.toByteArray())
                    .take(12)
                    .joinToString("") { "%02x".format(it) }
                // The random UUID keeps concurrent exports for the same user in separate
                // directories. If mkdirs returns false, the export stops here.
                val dir = File(root, "$owner-${UUID.randomUUID()}").apply { if (!mkdirs()) error("暂时无法创建导出文件") }
                var failed = true
                try {
                    // Caps the whole export at one hour. On timeout a cancellation exception
                    // propagates to the catch below.
                    return@withContext withTimeout(60 * 60 * 1000L) {
                    currentCoroutineContext().ensureActive()
                    progress(DiaryExportProgress(stage = "读取文档", stageProgress = 0.15f, overallProgress = 0.02f))
                    val summaries = NoteRepository.dedupedNoteSummaries(api.notes())
                        .filterByExportRange(range)
                    val notes = ArrayList<Note>(summaries.size)
                    summaries.forEachIndexed { index, item ->
                        currentCoroutineContext().ensureActive()
                        notes += withRetry { api.note(item.oid) }
                        val scanned = index + 1
                        // Reports progress every fifth note and at the last one. Overall progress
                        // moves from 0.05 to 0.80 across this stage.
                        if (scanned == summaries.size || scanned % 5 == 0) {
                            progress(
                                DiaryExportProgress(
                                    stage = "读取文档",
                                    current = scanned,
                                    total = summaries.size,
                                    stageProgress = scanned.toFloat() / summaries.size,
                                    overallProgress = 0.05f + (scanned.toFloat() / summaries.size) * 0.75f,
                                ),
                            )
                        }
                    }
                    notes.requireFullDiaryExport(summaries.size)
                    currentCoroutineContext().ensureActive()
                    val images = notes
                        .asSequence()
                        .flatMap { it.images.asSequence() }
                        .distinctBy { it.oid }
                        .sortedWith(
                            compareBy<DiaryImageDto> { it.noteYear ?: it.year ?: 0 }
                                .thenBy { it.month ?: 1 }
                                .thenBy { it.day ?: 1 }
                                .thenBy { it.oid },
                        )
                        .toList()
                    val bitmaps = images.mapIndexed { index, image ->
                        if (image.size > MAX_IMAGE_BYTES || index % 4 == 0) {
                            delay(50)
                        }
                        currentCoroutineContext().ensureActive()
                        guardSession()
                        loadImage(image, expectedToken, dir, ::guardSession)
                    }
                    bitmaps.forEachIndexed { index, _ ->
                        currentCoroutineContext().ensureActive()
                        guardSession()
                        progress(
                            DiaryExportProgress(
                                stage = "下载照片",
                                current = index + 1,
                                total = images.size,
                                stageProgress = (index + 1).toFloat() / images.size.coerceAtLeast(1),
                                overallProgress = 0.8f + ((index + 1).toFloat() / images.size.coerceAtLeast(1)) * 0.15f,
                            ),
                        )
                    }
                    progress(DiaryExportProgress("整理文件", stageProgress = 0.15f, overallProgress = 0.95f))
                    val file = buildDiaryExportArchive(
                        context = context,
                        userOid = expectedUserOid,
                        range = range,
                        format = format,
                        notes = notes,
                        imageBitmaps = bitmaps.mapIndexedNotNull { index, bitmap ->
                            bitmap?.let { images[index].oid to it }
                        }.toMap(),
                        context.cacheDir,
                    ).also { System.gc() }
                    progress(DiaryExportProgress("完成", images.size, images.size, 1f, 1f))
                    failed = false
                    PreparedDiaryExport(file, format, notes.size).also { prepared = it }
                    }
                } finally {
                    // failed becomes false only after the archive is built. An exception, a
                    // cancellation or the timeout below deletes this export's directory.
                    if (failed) dir.deleteRecursively()
                }
            }
        } catch (throwable: Throwable) {
            // NonCancellable lets cleanup finish even when the failure is a cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                cleanupPrepared(prepared)
            }
            throw throwable
        }
    }

    suspend fun save(prepared: PreparedDiaryExport, uri: Uri) {
        withContext(Dispatchers.IO) {
            writeExport(prepared, context, uri)
        }
    }

    private suspend fun loadImage(
        image: DiaryImageDto,
        token: String,
        directory: File,
        guardSession: suspend () -> Unit,
    ): Bitmap? {
        guardSession()
        val url = trustedDiaryImageUrl(NetworkModule.FILE_BASE_URL, image.path, image.oid) ?: return null
        // Each image reuses one temp file. It is deleted on every return path, and finally removes
        // it again.
        val body = File(directory, "image.tmp")
        return try {
            val request = Request.Builder().url(url).header("Authorization", "token $token").build()
            val call = imageClient.newCall(request)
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
                // The bounds pass reads only the header. A width or height of zero or less means
                // the file is not a decodable image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) { body.delete(); return null }
                // Double the sample size until the decoded bitmap fits the size and pixel limits.
                var sample = 1
                // Halves each side until both are at most 1200 and the pixel count is at most
                // 800,000. For example, 4000x3000 gives 2000x1500 at 2, then 1000x750 (750,000
                // pixels) at 4.
                while (bounds.outWidth / sample > 1200 || bounds.outHeight / sample > 1200 ||
                    bounds.outWidth.toLong() / sample * (bounds.outHeight / sample) >
                    800_000L
                ) sample *= 2
                val sampled = BitmapFactory.decodeFile(
                    body.path,
                    BitmapFactory.Options().apply {
                        inSampleSize = sample
                        // RGB_565 uses two bytes per pixel and drops alpha.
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

    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(awaitCancellation(this))
        enqueue(awaitCallback(continuation))
    }

    companion object {
        private const val MAX_IMAGE_BYTES = 20L * 1024 * 1024
    }
}
