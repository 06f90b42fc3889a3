/*
 * Uploads an image picked by Uri as the home background: it reads the bytes, wraps them as a
 * multipart "image" part and sends them through AuthRepository, then reports the Result with a
 * toast. The uploading flag is set only around the repository call.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import sg.weltevio.next.data.repository.AuthRepository

internal suspend fun uploadHomeBackground(
    context: Context,
    uri: Uri,
    authRepository: AuthRepository,
    isUploadingHomeBackground: MutableState<Boolean>
) {
    val payload = prepareBackgroundUpload(context, uri)
    if (payload == null) {
        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
        // A failed read returns before the flag is touched, so no upload state is shown.
        return
    }
    val requestBody = payload.bytes.toRequestBody(payload.mimeType.toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("image", payload.fileName, requestBody)
    isUploadingHomeBackground.value = true
    val result = authRepository.uploadBackground(part, "home")
    // The flag is cleared before the Result is inspected, so it is false in both the success and
    // failure branches.
    isUploadingHomeBackground.value = false
    result
        .onSuccess {
            Toast.makeText(context, "首页背景设置成功", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Toast.makeText(context, "首页背景设置失败: ${error.message}", Toast.LENGTH_SHORT).show()
        }
}
