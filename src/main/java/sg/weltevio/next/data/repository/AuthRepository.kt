package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.api.UserMediaApi
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.LoginRequest
import sg.weltevio.next.data.model.PhoneCheckRequest
import sg.weltevio.next.data.model.VerifyCodeRequest
import sg.weltevio.next.data.model.VerifyCodeResponse
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

class AuthRepository(
    private val api: AuthApi,
    private val userMediaApi: UserMediaApi,
    private val userStore: UserStore,
    private val diaryRepository: DiaryRepository,
    private val onAccountStateClearing: (String?) -> Unit = {},
    private val onAccountStateActivated: (String) -> Unit = {},
    private val onLogoutEvent: (String, String) -> Unit = { _, _ -> }
) {
    private companion object {
        const val USER_INFO_FRESHNESS_MILLIS = 30_000L
    }

    private var lastUserInfoRefreshAtMillis = 0L
    private var lastUserInfoUserOid: String? = null

    private val userInfoMutex = Mutex()
    private val logoutMutex = Mutex()
    private val otherProfileCache = object : LinkedHashMap<String, Pair<User, List<Diary>>>() {}

    /** 从缓存取其他用户资料。 */
    fun getCachedUserInfoOther(userOid: String): Pair<User, List<Diary>>? {
        // Reads lock the map itself; writers must hold the same lock.
        return synchronized(otherProfileCache) {
            otherProfileCache[userOid]
        }
    }

    val currentUser: Flow<User?> = userStore.user

    val youthModeEnabled: Flow<Boolean> = userStore.youthModeEnabled

    // False while no user is loaded or youth mode is on.
    val socialEnabled: Flow<Boolean> = combine(currentUser, youthModeEnabled) { user, youthModeEnabled ->
        !youthModeEnabled && user?.active == true
    }

    val userStatus: Flow<String?> = userStore.userStatus

    // An empty token counts as logged out, same as null.
    val isLoggedIn: Flow<Boolean> = userStore.authToken
        .map { !it.isNullOrEmpty() }

    fun getCachedCurrentUser(): User? = userStore.cachedUser

    /** 手机号检查 */
    suspend fun checkPhone(phone: String): Result<String> {
        return try {
            val response = api.checkPhone(PhoneCheckRequest(phone))
            // Two levels must both report success: the envelope code and the inner error field.
            if (response.code == 0) {
                response.data.let {
                    if (it.error == 0) {
                        Result.success(it.userStatus)
                    } else {
                        Result.failure(Exception(it.msg))
                    }
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than wrapped, so a cancelled coroutine is not
            // reported as an ordinary failure.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /** 验证码验证 */
    suspend fun verifyCode(phone: String, code: String): Result<VerifyCodeResponse> {
        return try {
            val response = api.verifyCode(VerifyCodeRequest(phone, code))
            if (response.code == 0) {
                response.data.let {
                    if (it.error == 0) {
                        val token = it.token
                        if (token != null) {
                            // Runs before the token is stored, and only when a token came back; a
                            // success without a token leaves local state untouched and is still
                            // returned as success.
                            prepareLocalStateForAccount(it.userOid)
                            userStore.saveTempToken(token, it.userOid)
                            // userOid may be null or blank, so a temp token can be saved without
                            // firing the activation callback.
                            if (it.userOid?.isNotBlank() == true) {
                                // A throwing callback must not turn an accepted verification into
                                // a failure.
                                runCatching { onAccountStateActivated(it.userOid) }
                            }
                        }
                        Result.success(it)
                    } else {
                        Result.failure(Exception(it.msg))
                    }
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /** 登录 */
    suspend fun login(phone: String, password: String): Result<User> {
        return try {
            val response = api.login(LoginRequest(phone, password))
            if (response.code == 0) {
                response.data.let {
                    // Error 0 alone is not enough; a missing token or user is a failure carrying
                    // it.msg.
                    if (it.error == 0 && it.token != null && it.user != null) {
                        val user = it.user.toDomain()
                        prepareLocalStateForAccount(user.oid)
                        userStore.saveAuth(it.token, user)
                        // Same as in verifyCode: callback errors are swallowed so the saved
                        // session stands.
                        runCatching { onAccountStateActivated(user.oid) }
                        HomeModeStore.applyServerHomeMode(user.homeMode)
                        applyThemeColorForSession(user)
                        Result.success(user)
                    } else {
                        Result.failure(Exception(it.msg))
                    }
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

}
