/*
 * Wraps an in-memory byte array as an OkHttp request body that reports a 0 to 1 upload fraction
 * while the bytes are written.
 */
package sg.weltevio.next.data.api

import java.io.ByteArrayInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * 上传进度回调的 RequestBody，写入时按字节累积并回调进度值（0f..1f）。
 */
class ProgressRequestBody(
    private val contentType: MediaType?,
    private val data: ByteArray,
    private val onProgress: (Float) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = data.size.toLong()

    /**
     * Copies the data in 8192-byte chunks and reports after each chunk; 20000 bytes gives about
     * 0.41, 0.82, then 1.0.
     */
    override fun writeTo(sink: BufferedSink) {
        val total = data.size.toLong()
        var written = 0L
        val bufferSize = 8192
        val buffer = ByteArray(bufferSize)
        val stream = ByteArrayInputStream(data)
        var read: Int
        while (stream.read(buffer).also { read = it } != -1) {
            sink.write(buffer, 0, read)
            written += read
            // With an empty array the first read returns -1, so the loop never runs and onProgress
            // is not called.
            val progress = if (total == 0L) 0f else written.toFloat() / total.toFloat()
            onProgress(progress.coerceIn(0f, 1f))
        }
    }
}
