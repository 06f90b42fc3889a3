/*
 * Uploads one prepared image by HTTP PUT to the target's signed URL, wrapping the body so that
 * write progress reaches the callback.
 */
package sg.weltevio.next.data.import_

import java.io.IOException

import okhttp3.Request

private suspend fun KehuaImportEngine.uploadSignedImageBody(target: KehuaImageUploadTarget, uploadPart: KehuaImportEngine.PreparedImagePart, onBytesWritten: (Long) -> Unit) {
    val body = KehuaImportEngine.ProgressRequestBody(uploadPart.body, onBytesWritten)
    val request = Request.Builder().url(target.uploadUrl).put(body)
    target.headers.orEmpty().forEach { (key, value) ->
        if (!key.equals("Authorization", ignoreCase = true)) {
            request.header(key, value)
        }
    }
    cosUploadClient.newCall(request.build()).execute().use {
        // A non-success status throws with the HTTP code; use closes the response either way.
        if (!it.isSuccessful) throw IOException("图片上传失败 (${it.code})")
    }
}
