/*
 * Declares the Retrofit calls for onboarding, account info, registration, login and password
 * reset. Every call is a suspending POST with a JSON body, and each returns the raw Gson
 * JsonObject for the caller to parse. The onboarding and user-info calls take the Authorization
 * header value from the caller on every call. Config and the auth calls send no header.
 */
package sg.weltevio.next.ui.screens.onboarding

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

// Onboarding / registration / account endpoints.
interface OnboardingApi {
    /**
     * When no body is passed, the default empty map is still sent as the request body.
     */
    @POST("api/v1/onboarding/config/")
    suspend fun config(@Body body: Map<String, String> = emptyMap()): JsonObject

    /**
     * intro is the only call whose body map holds Int values; the others use String or Any.
     */
    @POST("api/v1/onboarding/intro/")
    suspend fun intro(@Header("Authorization") auth: String, @Body body: Map<String, Int>): JsonObject

    // Typed-string variant of /answer/.
    @POST("api/v1/onboarding/answer/")
    suspend fun answer(@Header("Authorization") auth: String, @Body body: Map<String, String>): JsonObject

    // Object-body variant of /answer/.
    @POST("api/v1/onboarding/answer/")
    suspend fun answerObject(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): JsonObject

    @POST("api/v1/onboarding/progress/")
    suspend fun progress(@Header("Authorization") auth: String, @Body body: Map<String, String>): JsonObject

    @POST("api/v1/onboarding/publish/")
    suspend fun publish(@Header("Authorization") auth: String, @Body body: Map<String, String>): JsonObject

    /**
     * state, like config and userInfo, defaults to an empty body, so callers need pass only the
     * header.
     */
    @POST("api/v1/onboarding/state/")
    suspend fun state(@Header("Authorization") auth: String, @Body body: Map<String, String> = emptyMap()): JsonObject

    @POST("api/v1/onboarding/greeting/")
    suspend fun greeting(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): JsonObject

    @POST("api/v1/user/info/")
    suspend fun userInfo(@Header("Authorization") auth: String, @Body body: Map<String, String> = emptyMap()): JsonObject

    // Registration.
    @POST("api/v1/auth/phone/check/")
    suspend fun checkPhone(@Body body: Map<String, String>): JsonObject

    /**
     * Like checkPhone, this takes no Authorization header.
     */
    @POST("api/v1/auth/phone/verify_code/")
    suspend fun verifyCode(@Body body: Map<String, String>): JsonObject

    // Login: by code (send then verify) or by password.
    @POST("api/v1/auth/login/code/")
    suspend fun sendLoginCode(@Body body: Map<String, String>): JsonObject

    @POST("api/v1/auth/login/code/verify/")
    suspend fun loginWithCode(@Body body: Map<String, String>): JsonObject

    @POST("api/v1/auth/login/")
    suspend fun loginWithPassword(@Body body: Map<String, String>): JsonObject

    // Forgot password: request a code, then reset with it.
    @POST("api/v1/auth/forgot_password/code/")
    suspend fun sendResetCode(@Body body: Map<String, String>): JsonObject

    @POST("api/v1/auth/forgot_password/reset/")
    suspend fun resetPassword(@Body body: Map<String, String>): JsonObject
}
