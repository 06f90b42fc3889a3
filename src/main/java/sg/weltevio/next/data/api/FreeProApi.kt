/*
 * Declares Retrofit suspend POSTs for user info and for the free Pro status, video start and
 * redeem calls. Each call is tagged with a UserSession that interceptors can read from the OkHttp
 * request. All three free Pro calls decode to FreeProDataResponse.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.FreeProDataResponse
import sg.weltevio.next.data.model.UserInfoResponse

interface FreeProApi {
    @POST("api/v1/user/info/")
    suspend fun userInfo(
        @Tag account: UserSession,
    ): ApiResponse<UserInfoResponse>

    @POST("api/v1/pro/free/status/")
    suspend fun status(
        @Tag account: UserSession,
        @Body body: Map<String, String> = emptyMap(),
    ): ApiResponse<FreeProDataResponse>

    @POST("api/v1/pro/free/video/start/")
    suspend fun startVideo(
        @Tag account: UserSession,
        @Body body: Map<String, String>,
    ): ApiResponse<FreeProDataResponse>

    @POST("api/v1/pro/free/redeem/")
    suspend fun redeem(
        @Tag account: UserSession,
        @Body body: Map<String, String>,
    ): ApiResponse<FreeProDataResponse>
}
