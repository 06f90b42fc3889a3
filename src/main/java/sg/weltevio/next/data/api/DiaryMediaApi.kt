/*
 * Declares the diary image calls as Retrofit suspend POSTs. The init and complete calls each take
 * their own request model plus an optional Authorization header, which Retrofit omits when null.
 * The delete call takes a string map and returns an untyped payload.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.DiaryImageUploadCompleteRequest
import sg.weltevio.next.data.model.DiaryImageUploadInitRequest
import sg.weltevio.next.data.model.DiaryImageUploadInitResponse
import sg.weltevio.next.data.model.UploadDiaryImageResponse

interface DiaryMediaApi {
    @POST("api/v1/diary/image/upload/init/")
    suspend fun initDiaryImageUpload(
        @Body request: DiaryImageUploadInitRequest,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<DiaryImageUploadInitResponse>

    @POST("api/v1/diary/image/upload/complete/")
    suspend fun completeDiaryImageUpload(
        @Body request: DiaryImageUploadCompleteRequest,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<UploadDiaryImageResponse>

    @POST("api/v1/diary/image/delete/")
    suspend fun deleteDiaryImage(@Body request: Map<String, String>): ApiResponse<Any>
}
