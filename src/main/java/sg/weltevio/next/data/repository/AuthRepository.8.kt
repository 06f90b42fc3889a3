package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.ApplyDeletionRequest
import sg.weltevio.next.data.model.InvitationDataResponse
import sg.weltevio.next.data.model.ProOrdersDataResponse

class AuthRepository(
    private val api: AuthApi,
    private val userStore: UserStore,
) {
    private companion object

    suspend fun setYouthModeEnabled(enabled: Boolean): Result<Unit> {
        return try {
            userStore.saveYouthModeEnabled(enabled)
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /** 关闭青少年模式前，用手机号 + 密码再次验证身份。 */
    suspend fun verifyPasswordAndDisableYouthMode(phone: String, password: String): Result<Unit> {
        return try {
            // The password check must succeed first. getOrThrow jumps to the catch on failure, so
            // youth mode stays enabled.
            login(phone, password).getOrThrow()
            userStore.saveYouthModeEnabled(false)
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /** 拉取邀请信息。 */
    suspend fun getInvitation(): Result<InvitationDataResponse> {
        return try {
            val res = api.getInvitation()
            // Both the envelope code and the inner error must be zero to count as success.
            if (res.code == 0 && res.data.error == 0) Result.success(res.data)
            else Result.failure(Exception(res.msg))
        } catch (e: Exception) { rethrowIfCancellation(e); Result.failure(e) }
    }

    /** 拉取当前会员订单 + 同步刷新 Pro 等权益到本地 user。 */
    suspend fun listProOrders(): Result<ProOrdersDataResponse> {
        return try {
            val session = userStore.session.first() ?: return Result.failure(Exception("请先登录"))
            val res = api.listProOrders()
            // Read the session again after the network call. If the account changed meanwhile, the
            // response belongs to the old account and is dropped.
            val currentSession = userStore.session.first()
            if (currentSession != session) return Result.failure(CancellationException("Account changed"))
            if (res.code == 0 && res.data.error == 0) {
                val current = userStore.user.first()
                // Only patch the stored user when it belongs to the session that made the request.
                if (current != null && current.oid == session.userOid) {
                    // avatarFrame is true only when the entitlement value is exactly 1. A missing
                    // key gives false.
                    val updated = current.copy(
                        isPro = res.data.isPro,
                        avatarFrame = res.data.entitlements["avatar_frames"] == 1,
                        expiryTime = res.data.expiryTime,
                    )
                    // Skip the write when no field changed.
                    if (updated != current) userStore.saveUserIfCurrent(updated, session.token)
                }
                Result.success(res.data)
            }
            else Result.failure(Exception(res.msg))
        } catch (e: Exception) { rethrowIfCancellation(e); Result.failure(e) }
    }

    suspend fun applyDeletion(phone: String, password: String): Result<Unit> {
        return try {
            val res = api.applyDeletion(ApplyDeletionRequest(phone = phone, password = password))
            if (res.code == 0 && res.data.error == 0) Result.success(Unit)
            else Result.failure(Exception(res.msg))
        } catch (e: Exception) { rethrowIfCancellation(e); Result.failure(e) }
    }
}
