package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.AppPopupDto
import sg.weltevio.next.data.model.AppPopupEventRequest
import sg.weltevio.next.data.model.CheckUpdateRequest
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.model.UpdateNoticeShownRequest
import sg.weltevio.next.data.model.UpdateUserRequest

class AuthRepository(
    private val api: AuthApi,
    private val userStore: UserStore,
) {

    suspend fun checkUpdate(
        version: String,
        manual: Boolean
    ): Result<CheckUpdateResponse?> {
        val now = System.currentTimeMillis()
        // Automatic checks run at most once an hour; manual checks always go through.
        if (!manual) {
            // A missing check time counts as zero, so the first automatic check always runs.
            val lastCheckTime = userStore.lastUpdateCheckTime.first() ?: 0L
            if (now - lastCheckTime < 60 * 60 * 1000) {
                // Null here means the check was skipped.
                return Result.success(null)
            }
        }
        return try {
            val request = CheckUpdateRequest(version, "android", manual)
            val response = api.checkUpdate(request)
            // The check time is stored once the server answers, even with a non-zero code, but not
            // when the call throws, so a failed request can be retried on the next automatic
            // check.
            userStore.saveLastUpdateCheckTime(now)
            if (response.code == 0) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // CancellationException is an Exception, so this catch would otherwise turn coroutine
            // cancellation into a failure result.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun reportUpdateNoticeShown(version: String): Result<Unit> = try {
        val response = api.reportUpdateNoticeShown(UpdateNoticeShownRequest(version))
        val data = response.data
        // Success needs both the outer code and the inner error to be zero.
        if (response.code == 0 && data.error == 0) {
            Result.success(Unit)
        } else {
            // The inner message is preferred, falling back to the outer one when blank.
            Result.failure(Exception(data.msg.ifBlank { response.msg }))
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun getAppPopup(platform: String = "android"): Result<AppPopupDto?> = try {
        val response = api.getAppPopup(platform)
        if (response.code == 0) {
            Result.success(response.data.popup)
        } else {
            Result.failure(Exception(response.msg))
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun reportAppPopupEvent(popupOid: String, event: String): Result<Unit> = try {
        val response = api.reportAppPopupEvent(
            AppPopupEventRequest(popupOid, event)
        )
        val data = response.data
        if (response.code == 0 && data.error == 0) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(data.msg.ifBlank { response.msg }))
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun updateHomeMode(mode: HomeMode): Result<Unit> = try {
        val modeValue = when (mode) {
            HomeMode.LISTENER -> "listener"
            HomeMode.EXPRESSER -> "expresser"
        }

        val response = api.updateUser(UpdateUserRequest(role = modeValue))
        if (response.code != 0 || response.data.error != 0) {
            return Result.failure(Exception(response.msg))
        }

        // The cached user changes only after the server accepts the role; with no cached user
        // nothing is saved.
        userStore.user.first()?.let { user ->
            userStore.saveUser(user.copy(role = modeValue))
        }

        Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

}
