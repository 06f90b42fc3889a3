/*
 * Declares Retrofit calls for a user's avatar and background images. Both images are uploaded as
 * multipart requests. The background is deleted with a serialized request object.
 */
package sg.weltevio.next.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.DeleteBackgroundRequest
import sg.weltevio.next.data.model.DeleteBackgroundResponse
import sg.weltevio.next.data.model.UploadAvatarResponse
import sg.weltevio.next.data.model.UploadBackgroundResponse

interface UserMediaApi {
    @Multipart
    @POST("api/v1/user/upload_avatar/")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): ApiResponse<UploadAvatarResponse>

    /**
     * The image part carries its own form name, while type is sent as a part named "type" whose
     * content type the caller's RequestBody sets.
     */
    @Multipart
    @POST("api/v1/user/background/upload/")
    suspend fun uploadBackground(
        @Part image: MultipartBody.Part,
        @Part("type") type: RequestBody
    ): ApiResponse<UploadBackgroundResponse>

    @POST("api/v1/user/background/delete/")
    suspend fun deleteBackground(@Body request: DeleteBackgroundRequest): ApiResponse<DeleteBackgroundResponse>
}
