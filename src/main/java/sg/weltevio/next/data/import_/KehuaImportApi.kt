/*
 * Declares Retrofit endpoints for Kehua import jobs: fetching the active job, creating it,
 * appending items, completing and cancelling it, and uploading items either in one call or as init
 * and complete steps. Each endpoint is a suspend POST that returns an ApiResponse wrapper.
 */
package sg.weltevio.next.data.import_

import retrofit2.http.Body
import retrofit2.http.POST

import sg.weltevio.next.data.model.ApiResponse

interface KehuaImportApi {

    /**
     * The body defaults to an empty map, so callers can invoke this with no arguments and still
     * send a serialized empty body.
     */
    @POST("api/v1/import/kehua/jobs/active/")
    suspend fun getActiveJob(@Body request: Map<String, String> = emptyMap()): ApiResponse<JobEnvelope>

    @POST("api/v1/import/kehua/jobs/")
    suspend fun createJob(@Body request: CreateJobRequest): ApiResponse<JobEnvelope>

    @POST("api/v1/import/kehua/jobs/items/")
    suspend fun appendItems(@Body request: AppendItemsRequest): ApiResponse<JobEnvelope>

    @POST("api/v1/import/kehua/jobs/complete/")
    suspend fun completeJob(@Body request: Map<String, String>): ApiResponse<JobEnvelope>

    @POST("api/v1/import/kehua/jobs/cancel/")
    suspend fun cancelJob(@Body request: Map<String, String>): ApiResponse<CancelJobData>

    @POST("api/v1/import/kehua/items/upload/")
    suspend fun uploadItem(@Body request: Map<String, String>): ApiResponse<UploadItemData>

    @POST("api/v1/import/kehua/items/upload/init/")
    suspend fun initItemUpload(@Body request: InitItemUploadRequest): ApiResponse<InitItemUploadData>

    @POST("api/v1/import/kehua/items/upload/complete/")
    suspend fun completeItemUpload(@Body request: CompleteItemUploadRequest): ApiResponse<UploadItemData>
}
