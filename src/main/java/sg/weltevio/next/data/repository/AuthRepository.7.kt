package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.UpdateUserRequest

class AuthRepository(
    private val api: AuthApi,
    private val userStore: UserStore,
) {
    /**
     * 更新 Pull 来源设置到服务器，并更新本地 UserStore。
     */
    suspend fun updateEnablePull(enablePull: String): Result<Unit> {
        return try {
            val response = api.updateUser(
                UpdateUserRequest(enablePull = enablePull)
            )
            // Both the outer code and data.error must be 0; any other value returns early, so
            // local state only changes after the server accepts the update.
            if (response.code != 0 || response.data.error != 0) {
                return Result.failure(Exception(response.msg))
            }
            // Takes one snapshot of the stored user. If none is stored, the server change stands
            // and success is still returned.
            val currentUser = userStore.user.first()
            if (currentUser != null) {
                userStore.saveUser(currentUser.copy(enablePull = enablePull))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // catch (e: Exception) also catches CancellationException, so this call runs before
            // the error becomes a Result.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 更新资料配色到服务端，并同步到本地用户状态。
     */
    suspend fun updateThemeColor(themeColorId: String, pickedByUser: Boolean = false): Result<Unit> {
        return try {
            val response = api.updateUser(
                UpdateUserRequest(themeColor = themeColorId, themeClassic = if (pickedByUser) false else null)
            )
            if (response.code != 0 || response.data.error != 0) {
                return Result.failure(Exception(response.msg))
            }

            val currentUser = userStore.user.first()
            if (currentUser != null) {
                userStore.saveUser(
                    currentUser.copy(
                        themeColorId = themeColorId,
                        themeClassic = if (pickedByUser) false else currentUser.themeClassic,
                    )
                )
            }
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 更新资料头像框到服务端，并同步到本地用户状态。
     */
    suspend fun updateAvatarFrame(avatarFrameId: String?): Result<Unit> {
        return try {
            val response = api.updateUser(
                UpdateUserRequest(avatarFrameId = avatarFrameId ?: "")
            )
            if (response.code != 0 || response.data.error != 0) {
                // Prefers data.msg and falls back to the outer msg only when it is blank.
                return Result.failure(Exception(response.data.msg.ifBlank { response.msg }))
            }

            val currentUser = userStore.user.first()
            if (currentUser != null) {
                userStore.saveUser(currentUser.copy(avatarFrameId = avatarFrameId))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 更新账号颜色到服务端，并同步到本地用户状态。
     */
    suspend fun updateNameColor(nameColorId: String): Result<Unit> {
        return try {
            val response = api.updateUser(
                UpdateUserRequest(nameColorId = nameColorId)
            )
            if (response.code != 0 || response.data.error != 0) {
                return Result.failure(Exception(response.data.msg.ifBlank { response.msg }))
            }

            val currentUser = userStore.user.first()
            if (currentUser != null) {
                userStore.saveUser(currentUser.copy(nameColorId = nameColorId))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    private companion object {
    }
}
