package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

class AuthRepository(
    private val api: AuthApi,
    private val userStore: UserStore,
    private val diaryRepository: DiaryRepository
) {

    private var lastUserInfoRefreshAtMillis = 0L
    private var lastUserInfoUserOid: String? = null
    /**
     * Serialises callers so concurrent calls don't all hit the network; later callers see the
     * fresh timestamp.
     */
    private val userInfoMutex = Mutex()

    // Profiles of other users, keyed by their oid.
    private val otherProfileCache = object : LinkedHashMap<String, Pair<User, List<Diary>>>() {}

    suspend fun userInfo(forceRefresh: Boolean = false): Result<Pair<User, List<Diary>>> {
        return userInfoMutex.withLock {
            val now = System.currentTimeMillis()
            val cachedUser = userStore.cachedUser
            // Cache is served only when not forced, the stored user matches the oid of the last
            // successful fetch, and that fetch is under 30s old. For example, a fetch at t=0 is
            // reused at t=29_999 but refetched at t=30_000.
            if (!forceRefresh &&
                cachedUser != null &&
                cachedUser.oid == lastUserInfoUserOid &&
                now - lastUserInfoRefreshAtMillis < USER_INFO_REFRESH_INTERVAL_MS
            ) {
                return@withLock Result.success(cachedUser to diaryRepository.getCachedDiaries())
            }

            try {
                val response = api.userInfo()
                if (response.code == 0) {
                    val data = response.data
                    if (data.error == 0 && data.user != null) {
                        val user = data.user.toDomain()
                        val diaries = data.diaries.map { it.toDomain() }
                        userStore.saveUser(user)
                        diaryRepository.saveUserInfoDiaries(user.oid, diaries)
                        HomeModeStore.applyServerHomeMode(user.homeMode)
                        applyThemeColorForSession(user)
                        // Oid and time are recorded only after a successful save, so a failed
                        // fetch never marks the cache fresh.
                        lastUserInfoUserOid = user.oid
                        lastUserInfoRefreshAtMillis = System.currentTimeMillis()
                        Result.success(user to diaries)
                    } else {
                        throw Exception(data.msg)
                    }
                } else {
                    throw Exception(response.msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                Result.failure(e)
            }
        }
    }

    suspend fun getUserInfoOther(userOid: String): Result<Pair<User, List<Diary>>> = try {
        val response = api.userInfoOther(mapOf("target_user_oid" to userOid))
        if (response.code == 0) {
            val data = response.data
            if (data.error == 0 && data.user != null) {
                val rawUser = data.user.toDomain()
                val user = rawUser.copy(
                    isFriend = data.user.isFriend ?: false,
                    isRequested = data.user.isRequested ?: false
                )
                // If either side has blocked the other, diaries are dropped even when the server
                // sends them.
                val diaries = if (user.isBlocked || user.iBlocked || user.theyBlocked) {
                    emptyList()
                } else {
                    data.diaries.map { it.toDomain() }
                }
                val pair = user to diaries
                // Guarded because this path is not under userInfoMutex; a newer fetch overwrites
                // the entry.
                synchronized(otherProfileCache) {
                    otherProfileCache[userOid] = pair
                }
                Result.success(pair)
            } else {
                throw Exception(data.msg)
            }
        } else {
            throw Exception(response.msg)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    private companion object {
        private const val USER_INFO_REFRESH_INTERVAL_MS = 30_000L
    }
}
