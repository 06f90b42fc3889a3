package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.UpdateUserRequest
import sg.weltevio.next.domain.model.User

class AuthRepository(
    private val api: AuthApi,
    private val userStore: UserStore,
    private val diaryRepository: DiaryRepository,
    private val onAccountStateClearing: (String?) -> Unit,
    private val onLogoutEvent: (String, String) -> Unit,
) {
    private val logoutMutex = Mutex()
    private var lastUserInfoRefreshAtMillis: Long = 0L
    private var lastUserInfoUserOid: String? = null
    private val otherProfileCache = object : LinkedHashMap<String, User>() {}

    suspend fun logout() {
        // A logout already in progress makes this call a no-op.
        if (!logoutMutex.tryLock()) return
        try {
            performLogout(
                {
                    val res = api.logout()
                    res.code == 0 && res.data.error == 0
                },
                {
                    // Read here, before the store is cleared, with the cached user as fallback
                    // when the oid flow is empty or fails.
                    val prevUserOid = runCatching { userStore.userOid.first() }.getOrNull()
                        ?: userStore.cachedUser?.oid
                    // 退出登录时也要清掉日记本地缓存。
                    runCatching { diaryRepository.clearLocal() }
                    lastUserInfoRefreshAtMillis = 0L
                    lastUserInfoUserOid = null
                    // The cache is a plain LinkedHashMap, so every access locks on the map itself.
                    synchronized(otherProfileCache) { otherProfileCache.clear() }
                    onAccountStateClearing(prevUserOid)
                },
                { userStore.clear() },
                onLogoutEvent,
            )
        } finally {
            // Reached only after tryLock succeeded, because the early return comes before the try,
            // so this never unlocks a lock held by another caller.
            logoutMutex.unlock()
        }
    }

    private suspend fun prepareLocalStateForAccount(nextUserOid: String?) {
        val prevUserOid = userStore.userOid.first()
        // Local state is kept only when switching back to the same, known account.
        if (nextUserOid.isNullOrBlank() || prevUserOid.isNullOrBlank() || prevUserOid != nextUserOid) {
            runCatching { diaryRepository.clearLocal() }
            lastUserInfoRefreshAtMillis = 0L
            lastUserInfoUserOid = null
            synchronized(otherProfileCache) { otherProfileCache.clear() }
            // A failing listener must not stop the account switch.
            runCatching {
                onAccountStateClearing(prevUserOid)
            }
        }
    }

    suspend fun updateUser(user: User): Result<Unit> {
        return try {
            // Name colour is sent only for pro users, and gender only when it is "M" or "F".
            val req = UpdateUserRequest(
                name = user.name,
                motto = user.motto,
                home_mode = user.homeMode,
                friend_visible_diary_count = visibleDiaryLimitForRequest(user.friendVisibleDiaryCount),
                stranger_visible_diary_count = visibleDiaryLimitForRequest(user.strangerVisibleDiaryCount),
                theme_color_id = user.themeColorId,
                avatar_frame_id = user.avatarFrameId,
                namecard_colour = user.nameColorId.takeIf { user.isPro },
                gender = user.gender?.takeIf { it == "M" || it == "F" },
                gender_visiable = user.genderVisible
            )
            val res = api.updateUser(req)
            if (res.code != 0 || res.data.error != 0) {
                // Prefers the inner message, then the outer one, then a fixed fallback.
                val msg = res.data.msg.ifBlank { res.msg }
                return Result.failure(Exception(msg.ifBlank { "更新失败，请稍后再试" }))
            }
            // The local copy changes only after both status codes are zero.
            userStore.saveUser(user)
            Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is not turned into a failed Result.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    private companion object
}
