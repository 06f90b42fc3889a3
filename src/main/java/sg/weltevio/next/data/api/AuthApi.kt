/*
 * Retrofit interface for authentication, profile, phone change, invitation, pro order, app update
 * and popup endpoints. Every method suspends and wraps its payload in ApiResponse, so callers
 * check that envelope rather than catch HTTP status alone. Most calls are POSTs with a typed
 * request body. The GETs carry no body and at most one query parameter.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.AppPopupEventRequest
import sg.weltevio.next.data.model.AppPopupResponse
import sg.weltevio.next.data.model.ApplyDeletionRequest
import sg.weltevio.next.data.model.ApplyDeletionResponse
import sg.weltevio.next.data.model.AuthResponse
import sg.weltevio.next.data.model.ChangePhoneRequest
import sg.weltevio.next.data.model.ChangePhoneResponse
import sg.weltevio.next.data.model.ChangePhoneSendCodeRequest
import sg.weltevio.next.data.model.ChangePhoneSendCodeResponse
import sg.weltevio.next.data.model.CheckUpdateRequest
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.model.ForgotPasswordResetRequest
import sg.weltevio.next.data.model.ForgotPasswordResetResponse
import sg.weltevio.next.data.model.ForgotPasswordSendCodeRequest
import sg.weltevio.next.data.model.ForgotPasswordSendCodeResponse
import sg.weltevio.next.data.model.InvitationDataResponse
import sg.weltevio.next.data.model.LoginRequest
import sg.weltevio.next.data.model.LogoutRequest
import sg.weltevio.next.data.model.LogoutResponse
import sg.weltevio.next.data.model.PhoneCheckRequest
import sg.weltevio.next.data.model.PhoneCheckResponse
import sg.weltevio.next.data.model.ProOrdersDataResponse
import sg.weltevio.next.data.model.SignupRequest
import sg.weltevio.next.data.model.SignupSourcesResponse
import sg.weltevio.next.data.model.UpdateNoticeShownRequest
import sg.weltevio.next.data.model.UpdateNoticeShownResponse
import sg.weltevio.next.data.model.UpdateUserRequest
import sg.weltevio.next.data.model.UpdateUserResponse
import sg.weltevio.next.data.model.UserInfoResponse
import sg.weltevio.next.data.model.VerifyCodeRequest
import sg.weltevio.next.data.model.VerifyCodeResponse

interface AuthApi {

    /**
     * Login and signup both return AuthResponse, so one code path can handle either result.
     */
    @POST("api/v1/auth/login/")
    suspend fun login(@Body request: LoginRequest): ApiResponse<AuthResponse>

    @POST("api/v1/auth/signup/")
    suspend fun signup(@Body request: SignupRequest): ApiResponse<AuthResponse>

    /**
     * Request and response types are separate for each phone step (check, verify code).
     */
    @POST("api/v1/auth/phone/check/")
    suspend fun checkPhone(@Body request: PhoneCheckRequest): ApiResponse<PhoneCheckResponse>

    @POST("api/v1/auth/phone/verify_code/")
    suspend fun verifyCode(@Body request: VerifyCodeRequest): ApiResponse<VerifyCodeResponse>

    /**
     * The default empty map is sent as an empty JSON object.
     */
    @POST("api/v1/auth/signup/sources/")
    suspend fun signupSources(
        @Body request: Map<String, String> = emptyMap(),
    ): ApiResponse<SignupSourcesResponse>

    /**
     * The code request and the reset request use distinct request and response types, so each step
     * is built on its own.
     */
    @POST("api/v1/auth/forgot_password/code/")
    suspend fun forgotPasswordSendCode(
        @Body request: ForgotPasswordSendCodeRequest,
    ): ApiResponse<ForgotPasswordSendCodeResponse>

    @POST("api/v1/auth/forgot_password/reset/")
    suspend fun forgotPasswordReset(
        @Body request: ForgotPasswordResetRequest,
    ): ApiResponse<ForgotPasswordResetResponse>

    @POST("api/v1/auth/logout/")
    suspend fun logout(@Body request: LogoutRequest = LogoutRequest()): ApiResponse<LogoutResponse>

    /**
     * No body parameter is declared, so the POST carries no request body.
     */
    @POST("api/v1/user/info/")
    suspend fun userInfo(): ApiResponse<UserInfoResponse>

    /**
     * userInfo returns UserInfoResponse, and updateUser returns its own UpdateUserResponse.
     */
    @POST("api/v1/user/update/")
    suspend fun updateUser(@Body request: UpdateUserRequest): ApiResponse<UpdateUserResponse>

    /**
     * Code sending and the phone change itself are separate POSTs with their own types.
     */
    @POST("api/v1/user/change_phone/send_code/")
    suspend fun changePhoneSendCode(
        @Body request: ChangePhoneSendCodeRequest,
    ): ApiResponse<ChangePhoneSendCodeResponse>

    @POST("api/v1/user/change_phone/")
    suspend fun changePhone(@Body request: ChangePhoneRequest): ApiResponse<ChangePhoneResponse>

    /**
     * A GET with no parameters.
     */
    @GET("api/v1/invitation/")
    suspend fun getInvitation(): ApiResponse<InvitationDataResponse>

    /**
     * A GET with no parameters that returns the list wrapper ProOrdersDataResponse.
     */
    @GET("api/v1/pro/orders/")
    suspend fun listProOrders(): ApiResponse<ProOrdersDataResponse>

    @POST("api/v1/app/check_update/")
    suspend fun checkUpdate(@Body request: CheckUpdateRequest): ApiResponse<CheckUpdateResponse>

    /**
     * The platform query defaults to "android", so callers usually pass nothing.
     */
    @GET("api/v1/app/popup/")
    suspend fun getAppPopup(@Query("platform") platform: String = "android"): ApiResponse<AppPopupResponse>

    /**
     * Typed to return UpdateNoticeShownResponse, the same envelope as reportUpdateNoticeShown.
     */
    @POST("api/v1/app/popup/event/")
    suspend fun reportAppPopupEvent(@Body request: AppPopupEventRequest): ApiResponse<UpdateNoticeShownResponse>

    @POST("api/v1/app/update_notice/shown/")
    suspend fun reportUpdateNoticeShown(@Body request: UpdateNoticeShownRequest): ApiResponse<UpdateNoticeShownResponse>

    @POST("api/v1/user/other_info/")
    suspend fun userInfoOther(@Body request: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<UserInfoResponse>

    /**
     * Returns ApplyDeletionResponse wrapped in ApiResponse like the other calls.
     */
    @POST("api/v1/user/apply_deletion/")
    suspend fun applyDeletion(@Body request: ApplyDeletionRequest): ApiResponse<ApplyDeletionResponse>
}
