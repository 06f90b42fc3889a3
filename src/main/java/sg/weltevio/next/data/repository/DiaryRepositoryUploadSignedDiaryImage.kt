/*
 * Runs the blocking OkHttp call on the IO dispatcher, wrapping the bytes so onProgress reports
 * upload progress, and turns any non-2xx status into an IOException carrying the code.
 */
package sg.weltevio.next.data.repository

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import sg.weltevio.next.data.api.ProgressRequestBody
import sg.weltevio.next.data.model.DiaryImageUploadTargetDto

/**
 * 用签发的预签名 URL 把照片字节流 PUT 到 COS。
 * 走独立的 [cosUploadClient]，目标给出的 Authorization 头不转发。
 */
internal suspend fun DiaryRepository.uploadSignedDiaryImage(
    mimeType: String,
    bytes: ByteArray,
    onProgress: (Float) -> Unit,
    target: DiaryImageUploadTargetDto
) {
    withContext(Dispatchers.IO) {
        // The content type is null when mimeType can't be parsed.
        val body = ProgressRequestBody(mimeType.toMediaTypeOrNull(), bytes, onProgress)
        val request = Request.Builder()
            .url(target.uploadUrl)
            .put(body)
            .apply {
                target.headers.orEmpty().forEach { (name, value) ->
                    if (!name.equals("Authorization", ignoreCase = true)) {
                        // header() replaces any earlier value with the same name.
                        header(name, value)
                    }
                }
            }
            .build()
        // use closes the response both on success and when the exception is thrown.
        cosUploadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("图片上传失败 (${response.code})")
            }
        }
    }
}
