package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import sg.weltevio.next.data.api.UserMediaApi
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.DeleteBackgroundRequest
import sg.weltevio.next.data.model.DeleteBackgroundResponse
import sg.weltevio.next.data.model.UploadAvatarResponse
import sg.weltevio.next.data.model.UploadBackgroundResponse

class AuthRepository(
    private val userStore: UserStore,
    private val userMediaApi: UserMediaApi
) {
    /**
     * Both the response code and the inner error must be 0. If data is null, the !! throws and the
     * call returns a failure instead of crashing.
     */
    suspend fun deleteBackground(backgroundType: String): Result<Unit> = try {
        val response = userMediaApi.deleteBackground(DeleteBackgroundRequest(backgroundType = backgroundType))
        if (response.code != 0) throw Exception(response.msg)
        val result: DeleteBackgroundResponse = response.data!!
        if (result.error != 0) throw Exception(result.msg)

        // Cập nhật local user theo loại background vừa xóa
        userStore.user.first()?.let { user ->
            val updated = when (backgroundType) {
                "home" -> user.copy(homeBackground = null)
                "profile" -> user.copy(profileBackground = null)
                else -> user
            }
            // Any other background type saves the user unchanged. With no stored user nothing is
            // saved, but the call still succeeds.
            userStore.saveUser(updated)
        }
        Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun uploadBackground(imagePart: MultipartBody.Part, backgroundType: String): Result<String> = try {
        // The type is sent as a plain-text multipart field beside the image.
        val typePart = backgroundType.toRequestBody("text/plain".toMediaTypeOrNull())
        val response = userMediaApi.uploadBackground(imagePart, typePart)
        if (response.code != 0) throw Exception(response.msg)
        val result: UploadBackgroundResponse = response.data!!
        // A missing path fails even when error is 0. Both checks report result.msg.
        val path = result.background?.path
            ?: throw Exception(result.msg)
        if (result.error != 0) throw Exception(result.msg)

        // Cập nhật local user tuỳ loại
        userStore.user.first()?.let { user ->
            val updated = when (backgroundType) {
                "home" -> user.copy(homeBackground = path)
                "profile" -> user.copy(profileBackground = path)
                else -> user
            }
            // The local user changes only after the server accepts the upload. If saving throws,
            // the result is a failure even though the server already holds the new image.
            userStore.saveUser(updated)
        }
        Result.success(path)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun uploadAvatar(imagePart: MultipartBody.Part): Result<String> = try {
        val response = userMediaApi.uploadAvatar(imagePart)
        if (response.code != 0) throw Exception(response.msg)
        val result: UploadAvatarResponse = response.data!!
        val path = result.avatar?.path
            ?: throw Exception(result.msg)
        if (result.error != 0) throw Exception(result.msg)

        // Cập nhật local user
        userStore.user.first()?.let { user ->
            userStore.saveUser(user.copy(avatar = path))
        }
        Result.success(path)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

}
