/*
 * Declares Retrofit calls that register the device push token and read or update notification
 * preferences. Both preference calls share one path and differ only by GET versus POST. Both
 * preference calls reply with the same preferences model.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.BasicResponse
import sg.weltevio.next.data.model.PushPreferencesRequest
import sg.weltevio.next.data.model.PushPreferencesResponse
import sg.weltevio.next.data.model.PushTokenRequest

interface PushApi {
    /**
     * 上传推送 token
     */
    @POST("api/v1/push/token/")
    suspend fun setPushToken(
        @Body request: PushTokenRequest
    ): ApiResponse<BasicResponse>

    /**
     * 获取推送偏好配置
     */
    @GET("api/v1/push/preferences/")
    suspend fun getPushPreferences(): ApiResponse<PushPreferencesResponse>

    /**
     * 更新推送偏好配置
     */
    @POST("api/v1/push/preferences/")
    suspend fun updatePushPreferences(
        @Body request: PushPreferencesRequest
    ): ApiResponse<PushPreferencesResponse>
}
