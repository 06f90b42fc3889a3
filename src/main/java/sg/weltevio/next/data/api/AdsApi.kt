/*
 * Retrofit declarations for fetching ad configuration and uploading batched ad events, both as
 * suspending POSTs wrapped in ApiResponse.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.AdEventBatchRequest
import sg.weltevio.next.data.model.AdEventBatchResponse
import sg.weltevio.next.data.model.AdsConfigResponse
import sg.weltevio.next.data.model.ApiResponse

interface AdsApi {

    /**
     * With the default empty map, the body is an empty JSON object.
     */
    @POST("api/v1/ads/config/")
    suspend fun getAdsConfig(@Body request: Map<String, String> = emptyMap()): ApiResponse<AdsConfigResponse>

    /**
     * The optional account tag lets an interceptor such as accountBoundClient's check the session;
     * it is null unless passed.
     */
    @POST("api/v1/ads/events/")
    suspend fun reportAdEvents(
        @Body request: AdEventBatchRequest,
        @Tag account: UserSession? = null,
    ): ApiResponse<AdEventBatchResponse>
}
