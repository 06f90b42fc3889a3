/*
 * Wraps the push API's token registration, preference read and preference update calls in Kotlin
 * Result values. Each method makes one PushApi call and checks two layers. The outer response.code
 * must be 0, and then the inner data.error must be 0. A nonzero value at either layer becomes a
 * failure carrying that layer's msg. Exceptions thrown by the call become failures after
 * rethrowIfCancellation has seen them.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.api.PushApi
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.BasicResponse
import sg.weltevio.next.data.model.PushPreferencesRequest
import sg.weltevio.next.data.model.PushPreferencesResponse
import sg.weltevio.next.data.model.PushTokenRequest

class PushRepository(private val api: PushApi) {

    suspend fun registerToken(brand: String, token: String): Result<Unit> {
        return try {
            val response = api.setPushToken(PushTokenRequest(brand = brand, token = token))
            // The inner data is read only once the outer code is 0. For example, code 0 with error
            // 3 fails with data.msg, while code 5 fails with response.msg whatever data holds.
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // This runs before the exception is turned into a failure, so what the catch returns
            // depends on that check first.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun getPreferences(): Result<PushPreferencesResponse> {
        return try {
            val response = api.getPushPreferences()
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(data)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Either argument can be left null, and both are put into the request exactly as given.
     */
    suspend fun updatePreferences(
        pushEnabled: Boolean? = null,
        enabledTypes: List<String>? = null
    ): Result<PushPreferencesResponse> {
        return try {
            val request = PushPreferencesRequest(pushEnabled = pushEnabled, enabledTypes = enabledTypes)
            val response = api.updatePushPreferences(request)
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(data)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }
}
