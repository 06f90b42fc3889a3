/*
 * Declares Retrofit calls for listing, uploading, adding, deleting and using stickers, plus
 * listing sticker collections for moments. Every call except upload sends a plain string map as
 * its body. Upload sends a single multipart image part.
 */
package sg.weltevio.next.data.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.DeleteStickerResponse
import sg.weltevio.next.data.model.MomentStickerCollectionsResponse
import sg.weltevio.next.data.model.StickerActionResponse
import sg.weltevio.next.data.model.StickerListResponse
import sg.weltevio.next.data.model.UploadStickerResponse

interface StickerApi {
    /**
     * Map keys and values pass to the converter exactly as given, so the field names are up to the
     * caller.
     */
    @POST("api/v1/sticker/list/")
    suspend fun listStickers(@Body body: Map<String, String>): ApiResponse<StickerListResponse>

    @Multipart
    @POST("api/v1/sticker/upload/")
    suspend fun uploadSticker(@Part image: MultipartBody.Part): ApiResponse<UploadStickerResponse>

    @POST("api/v1/sticker/add/")
    suspend fun addSticker(@Body body: Map<String, String>): ApiResponse<StickerActionResponse>

    @POST("api/v1/sticker/delete/")
    suspend fun deleteSticker(@Body body: Map<String, String>): ApiResponse<DeleteStickerResponse>

    @POST("api/v1/sticker/use/")
    suspend fun useSticker(@Body body: Map<String, String>): ApiResponse<StickerActionResponse>

    @POST("api/v1/moment/sticker_collections/")
    suspend fun listMomentStickerCollections(@Body body: Map<String, String>): ApiResponse<MomentStickerCollectionsResponse>
}
