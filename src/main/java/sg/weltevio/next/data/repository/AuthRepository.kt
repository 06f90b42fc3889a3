/*
 * Wraps the account endpoints of AuthApi and UserMediaApi as suspend calls that return Result, and
 * keeps the local UserStore, DiaryRepository, HomeModeStore and ThemeStore in line with what the
 * server accepts. Almost every call checks the outer response code first and then the inner
 * data.error, and writes local state only when both are zero. Login, code verification, signup and
 * activateSession all go through prepareLocalStateForAccount before saving auth, then activate the
 * account, apply the server home mode and settle the theme color. The userInfo throttle fields and
 * the other-profile cache are shared state, and they are reset whenever the account changes or the
 * user logs out.
 */
package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.api.UserMediaApi
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.AppPopupDto
import sg.weltevio.next.data.model.AppPopupEventRequest
import sg.weltevio.next.data.model.ApplyDeletionRequest
import sg.weltevio.next.data.model.ChangePhoneRequest
import sg.weltevio.next.data.model.ChangePhoneSendCodeRequest
import sg.weltevio.next.data.model.CheckUpdateRequest
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.model.DeleteBackgroundRequest
import sg.weltevio.next.data.model.DeleteBackgroundResponse
import sg.weltevio.next.data.model.ForgotPasswordResetRequest
import sg.weltevio.next.data.model.ForgotPasswordSendCodeRequest
import sg.weltevio.next.data.model.InvitationDataResponse
import sg.weltevio.next.data.model.LoginRequest
import sg.weltevio.next.data.model.PhoneCheckRequest
import sg.weltevio.next.data.model.ProOrdersDataResponse
import sg.weltevio.next.data.model.SignupRequest
import sg.weltevio.next.data.model.SignupSourceOptionDto
import sg.weltevio.next.data.model.UpdateNoticeShownRequest
import sg.weltevio.next.data.model.UpdateUserRequest
import sg.weltevio.next.data.model.UploadAvatarResponse
import sg.weltevio.next.data.model.UploadBackgroundResponse
import sg.weltevio.next.data.model.UserDto
import sg.weltevio.next.data.model.VerifyCodeRequest
import sg.weltevio.next.data.model.VerifyCodeResponse
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.SignupSourceOption
import sg.weltevio.next.domain.model.User

/**
 * The three callbacks default to no-ops. clearLocalAccountState receives the oid of the account
 * being left, which may be null. activateAccount receives the oid of the account just saved.
 * recordLogoutDiagnostic is only handed on to performLogout.
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val userMediaApi: UserMediaApi,
    private val userStore: UserStore,
    private val diaryRepository: DiaryRepository,
    private val clearLocalAccountState: (String?) -> Unit = {},
    private val activateAccount: (String) -> Unit = {},
    private val recordLogoutDiagnostic: (String, String) -> Unit = { _, _ -> }
) {
    private companion object {
        /**
         * A window of 30 seconds in which userInfo serves the cached user instead of calling the
         * server.
         */
        const val USER_INFO_REFRESH_INTERVAL_MS = 30_000L
    }

    // These two fields record when, and for which account, userInfo last succeeded against the
    // server. Zero and null force the next call to go to the network.
    private var lastUserInfoRefreshAtMillis = 0L
    private var lastUserInfoUserOid: String? = null

    // Serializes userInfo so that concurrent callers cannot interleave their throttle checks and
    // writes.
    private val userInfoMutex = Mutex()
    // Taken only with tryLock in logout, so a second concurrent logout returns at once instead of
    // waiting.
    private val logoutMutex = Mutex()

    // Profiles of other users, keyed by their oid.
    private val otherProfileCache = OtherProfileCache()

    /** 从缓存取其他用户资料。 */
    fun getCachedUserInfoOther(userOid: String): Pair<User, List<Diary>>? {
        // Every read and write of otherProfileCache in this class happens inside synchronized on
        // the cache object itself.
        return synchronized(otherProfileCache) {
            otherProfileCache[userOid]
        }
    }

    val currentUser: Flow<User?> = userStore.user

    val youthModeEnabled: Flow<Boolean> = userStore.youthModeEnabled

    // Social features are on only when youth mode is off and the user exists with isSocialEnabled
    // true. A null user, or a null flag, gives false.
    val socialEnabled: Flow<Boolean> = combine(currentUser, youthModeEnabled) { user, youthModeEnabled ->
        !youthModeEnabled && user?.isSocialEnabled == true
    }

    val userStatus: Flow<String?> = userStore.userStatus

    // A null or empty token both count as logged out.
    val isLoggedIn: Flow<Boolean> = userStore.authToken
        .map { !it.isNullOrEmpty() }

    fun getCachedCurrentUser(): User? = userStore.cachedUser

    /** 手机号检查 */
    suspend fun checkPhone(phone: String): Result<String> {
        return try {
            val response = authApi.checkPhone(PhoneCheckRequest(phone))
            // The outer code reports transport-level failure and data.error reports business
            // failure, and each supplies its own message. On success, the user status string from
            // the server is returned.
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
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /** 验证码验证 */
    suspend fun verifyCode(phone: String, code: String): Result<VerifyCodeResponse> {
        return try {
            val response = authApi.verifyCode(VerifyCodeRequest(phone, code))
            if (response.code == 0) {
                response.data.let {
                    if (it.error == 0) {
                        val token = it.token
                        // With no token, the response is still returned as a success, but nothing
                        // is saved and no account is activated.
                        if (token != null) {
                            prepareLocalStateForAccount(it.userOid)
                            userStore.saveTempToken(token, it.userOid)
                            // The account is activated only for a non-blank oid. runCatching keeps
                            // a failing callback from turning a verified code into a failure.
                            if (it.userOid?.isNotBlank() == true) {
                                runCatching { activateAccount(it.userOid) }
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
            val response = authApi.login(LoginRequest(phone, password))
            if (response.code == 0) {
                response.data.let {
                    // A response missing either the token or the user is treated as a failure and
                    // carries the server message, even when error is zero.
                    if (it.error == 0 && it.token != null && it.user != null) {
                        val user = it.user.toDomain()
                        prepareLocalStateForAccount(user.oid)
                        userStore.saveAuth(it.token, user)
                        // Local state is cleared for a different account before the new auth is
                        // saved, so the comparison inside prepareLocalStateForAccount still sees
                        // the previous oid.
                        runCatching { activateAccount(user.oid) }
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

    // Runs the same local session steps as login, for a token and user obtained elsewhere. It has
    // no try block, so any exception from the stores reaches the caller instead of becoming a
    // Result.
    suspend fun activateSession(token: String, userDto: UserDto) {
        val user = userDto.toDomain()
        prepareLocalStateForAccount(user.oid)
        userStore.saveAuth(token, user)
        runCatching { activateAccount(user.oid) }
        HomeModeStore.applyServerHomeMode(user.homeMode)
        applyThemeColorForSession(user)
    }

    suspend fun signupSources(): Result<List<SignupSourceOption>> {
        return try {
            val response = authApi.signupSources()
            if (response.code == 0 && response.data.error == 0) {
                Result.success(mapSignupSourceOptions(response.data.sources))
            } else {
                // A non-blank message from the inner data is preferred. Otherwise the outer
                // response message is used.
                Result.failure(Exception(response.data.msg.takeIf { it.isNotBlank() } ?: response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun signup(
        name: String,
        gender: String,
        password: String,
        inviteCode: String? = null,
        signupSource: String? = null,
        signupSourceDetail: String? = null
    ): Result<User> {
        return try {
            // The detail is sent only when a non-blank source is sent. It is trimmed, cut to 200
            // characters, and dropped if empty. For example, source "x" with detail "  hi  " sends
            // "hi", while a blank source sends no detail at all.
            val src = signupSource?.takeIf { it.isNotBlank() }
            val detailOut = if (src != null) {
                signupSourceDetail?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val response = authApi.signup(
                SignupRequest(
                    name = name,
                    gender = gender,
                    password = password,
                    inviteCode = inviteCode,
                    signupSource = src,
                    signupSourceDetail = detailOut
                )
            )
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }
            val data = response.data
            if (data.error != 0 || data.user == null) {
                return Result.failure(Exception(data.msg))
            }
            val user = data.user.toDomain()
            // Keep the auth token that is currently stored for the new session
            val token = userStore.authToken.first().orEmpty()
            // Signup is the only path here that enrolls the user in OnboardingStore. It runs after
            // the local reset and before the auth is saved.
            prepareLocalStateForAccount(user.oid)
            OnboardingStore.enroll(user.oid)
            userStore.saveAuth(token, user)
            runCatching { activateAccount(user.oid) }
            HomeModeStore.applyServerHomeMode(user.homeMode)
            applyThemeColorForSession(user)
            Result.success(user)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun forgotPasswordSendCode(phone: String): Result<String> {
        return try {
            val response = authApi.forgotPasswordSendCode(ForgotPasswordSendCodeRequest(phone = phone))
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(data.msg)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun forgotPasswordReset(phone: String, code: String, password: String): Result<String> {
        return try {
            val response = authApi.forgotPasswordReset(
                ForgotPasswordResetRequest(
                    phone = phone,
                    code = code,
                    password = password
                )
            )
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(data.msg)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun userInfo(forceRefresh: Boolean = false): Result<Pair<User, List<Diary>>> {
        return userInfoMutex.withLock {
            val now = System.currentTimeMillis()
            val cachedUser = userStore.cachedUser
            // The cache is used only when the caller does not force a refresh, a cached user
            // exists, that user is the one last fetched, and the window is still open. For
            // example, after a refresh at 100000 ms, a call at 120000 ms (a gap of 20000) is
            // served from cache, while a call at 131000 ms goes to the server.
            if (!forceRefresh &&
                cachedUser != null &&
                cachedUser.oid == lastUserInfoUserOid &&
                now - lastUserInfoRefreshAtMillis < USER_INFO_REFRESH_INTERVAL_MS
            ) {
                // Diaries come from DiaryRepository's own cache, not from this class.
                return@withLock Result.success(cachedUser to diaryRepository.getCachedDiaries())
            }

            try {
                val response = authApi.userInfo()
                if (response.code == 0) {
                    val data = response.data
                    if (data.error == 0 && data.user != null) {
                        val user = data.user.toDomain()
                        val diaries = data.diaries.map { it.toDomain() }
                        userStore.saveUser(user)
                        diaryRepository.saveUserInfoDiaries(user.oid, diaries)
                        HomeModeStore.applyServerHomeMode(user.homeMode)
                        applyThemeColorForSession(user)
                        // The throttle is stamped only after a successful fetch and save, so a
                        // failed request never delays the next attempt.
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
        val response = authApi.userInfoOther(mapOf("target_user_oid" to userOid))
        if (response.code == 0) {
            val data = response.data
            if (data.error == 0 && data.user != null) {
                val rawUser = data.user.toDomain()
                val user = rawUser.copy(
                    isFriend = data.user.isFriend ?: false,
                    isRequested = data.user.isRequested ?: false
                )
                // If any of the three block flags is set, the diary list is replaced with an empty
                // one, whatever the server sent.
                val diaries = if (user.isBlocked || user.iBlocked || user.theyBlocked) {
                    emptyList()
                } else {
                    data.diaries.map { it.toDomain() }
                }
                val pair = user to diaries
                // Only successful lookups are cached, keyed by the requested oid. A failure leaves
                // any earlier entry in place.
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

    suspend fun logout() {
        // A logout already in progress makes this call a no-op.
        if (!logoutMutex.tryLock()) return
        // The unlock in finally releases the mutex even when performLogout throws, so a failed
        // logout does not block later ones.
        try {
            // The first lambda reports whether the server accepted the logout, which needs both
            // codes to be zero. The second clears in-memory and per-account state. The third wipes
            // the UserStore.
            performLogout(
                {
                    val res = authApi.logout()
                    res.code == 0 && res.data.error == 0
                },
                {
                    // The oid is read before anything is cleared. If the read throws or yields
                    // null, it falls back to the cached user's oid.
                    val prevUserOid = runCatching { userStore.userOid.first() }.getOrNull()
                        ?: userStore.cachedUser?.oid
                    // 退出登录时也要清掉日记本地缓存。
                    runCatching { diaryRepository.clearLocal() }
                    lastUserInfoRefreshAtMillis = 0L
                    lastUserInfoUserOid = null
                    synchronized(otherProfileCache) { otherProfileCache.clear() }
                    clearLocalAccountState(prevUserOid)
                },
                { userStore.clear() },
                recordLogoutDiagnostic,
            )
        } finally {
            logoutMutex.unlock()
        }
    }

    // The previous oid is read from the store before the new auth is saved. For example, prev "a"
    // and next "a" keeps everything, while prev "a" and next "b", or a null or blank oid on either
    // side, clears diaries, the userInfo throttle, the profile cache and account state.
    private suspend fun prepareLocalStateForAccount(nextUserOid: String?) {
        val prevUserOid = userStore.userOid.first()
        // Local state is kept only when switching back to the same, known account.
        if (nextUserOid.isNullOrBlank() || prevUserOid.isNullOrBlank() || prevUserOid != nextUserOid) {
            // Each clearing step is wrapped in runCatching, so one failing cleanup does not stop
            // the login or signup that called it.
            runCatching { diaryRepository.clearLocal() }
            lastUserInfoRefreshAtMillis = 0L
            lastUserInfoUserOid = null
            synchronized(otherProfileCache) { otherProfileCache.clear() }
            runCatching {
                clearLocalAccountState(prevUserOid)
            }
        }
    }

    suspend fun updateUser(user: User): Result<Unit> {
        return try {
            // A null visible-diary count is sent as -1. nameColorId is sent only for Pro users,
            // and gender only when it is exactly "M" or "F". Otherwise both are null.
            val req = UpdateUserRequest(
                name = user.name,
                description = user.motto,
                homeMode = user.homeMode,
                friendVisibleDiaryCount = visibleDiaryLimitForRequest(user.friendVisibleDiaryCount),
                strangerVisibleDiaryCount = visibleDiaryLimitForRequest(user.strangerVisibleDiaryCount),
                themeColorId = user.themeColorId,
                avatarFrameId = user.avatarFrameId,
                nameColorId = user.nameColorId.takeIf { user.isPro },
                gender = user.gender?.takeIf { it == "M" || it == "F" },
                genderVisible = user.genderVisible
            )
            val res = authApi.updateUser(req)
            if (res.code != 0 || res.data.error != 0) {
                // The failure message falls back from the inner message, to the outer message, to
                // a fixed text, skipping any that are blank.
                val msg = res.data.msg.ifBlank { res.msg }
                return Result.failure(Exception(msg.ifBlank { "更新失败，请稍后再试" }))
            }
            // The whole user object passed in is stored as given, not rebuilt from the server
            // reply.
            userStore.saveUser(user)
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun deleteBackground(backgroundType: String): Result<Unit> = try {
        val response = userMediaApi.deleteBackground(DeleteBackgroundRequest(backgroundType = backgroundType))
        if (response.code != 0) throw Exception(response.msg)
        // A null body makes !! throw, and the catch below turns that into a failure.
        val result: DeleteBackgroundResponse = response.data!!
        if (result.error != 0) throw Exception(result.msg)

        // Cập nhật local user theo loại background vừa xóa
        userStore.user.first()?.let { user ->
            val updated = when (backgroundType) {
                "home" -> user.copy(homeBackgroundPath = null)
                "profile" -> user.copy(profileBackgroundPath = null)
                else -> user
            }
            // Only "home" and "profile" clear a path. Any other type still re-saves the user
            // unchanged. Nothing is saved when no user is stored.
            userStore.saveUser(updated)
        }
        Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun uploadBackground(imagePart: MultipartBody.Part, backgroundType: String): Result<String> = try {
        val typePart = backgroundType.toRequestBody("text/plain".toMediaTypeOrNull())
        val response = userMediaApi.uploadBackground(imagePart, typePart)
        if (response.code != 0) throw Exception(response.msg)
        val result: UploadBackgroundResponse = response.data!!
        // A missing path fails with the response message before error is even checked. A path is
        // then used only when error is also zero.
        val path = result.background?.path
            ?: throw Exception(result.msg)
        if (result.error != 0) throw Exception(result.msg)

        // Cập nhật local user tuỳ loại
        userStore.user.first()?.let { user ->
            val updated = when (backgroundType) {
                "home" -> user.copy(homeBackgroundPath = path)
                "profile" -> user.copy(profileBackgroundPath = path)
                else -> user
            }
            userStore.saveUser(updated)
        }
        Result.success(path)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun uploadAvatar(imagePart: MultipartBody.Part): Result<String> = try {
        val response = userMediaApi.uploadAvatar(imagePart)
        if (response.code != 0) throw Exception(response.msg)
        val result: UploadAvatarResponse = response.data!!
        val path = result.avatar?.path
            ?: throw Exception(result.msg)
        // Same ordering as in uploadBackground: a missing avatar path fails first, then a non-zero
        // error.
        if (result.error != 0) throw Exception(result.msg)

        // Cập nhật local user
        userStore.user.first()?.let { user ->
            userStore.saveUser(user.copy(avatarPath = path))
        }
        Result.success(path)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun checkUpdate(
        version: String,
        manual: Boolean
    ): Result<CheckUpdateResponse?> {
        val now = System.currentTimeMillis()
        // Automatic checks run at most once an hour; manual checks always go through.
        if (!manual) {
            val lastCheckTime = userStore.lastUpdateCheckTime.first() ?: 0L
            // One hour is 3,600,000 ms. A stored time of null counts as 0, so the first automatic
            // check always runs. A skipped check returns success with a null body, which callers
            // must tell apart from a real response.
            if (now - lastCheckTime < 60 * 60 * 1000) {
                return Result.success(null)
            }
        }
        return try {
            val request = CheckUpdateRequest(version, "android", manual)
            val response = authApi.checkUpdate(request)
            // The time is recorded once the request returns, before its code is inspected, so a
            // response with a non-zero code still starts the one-hour wait. A thrown request
            // records nothing.
            userStore.saveLastUpdateCheckTime(now)
            if (response.code == 0) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun reportUpdateNoticeShown(version: String): Result<Unit> = try {
        val response = authApi.reportUpdateNoticeShown(UpdateNoticeShownRequest(version))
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

    suspend fun getAppPopup(platform: String = "android"): Result<AppPopupDto?> = try {
        val response = authApi.getAppPopup(platform)
        if (response.code == 0) {
            // A zero code is a success even when the popup field is null.
            Result.success(response.data.popup)
        } else {
            Result.failure(Exception(response.msg))
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun reportAppPopupEvent(popupOid: String, event: String): Result<Unit> = try {
        val response = authApi.reportAppPopupEvent(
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
        // These strings are the ones written into user.homeMode below, so local state matches what
        // was sent.
        val modeValue = when (mode) {
            HomeMode.LISTENER -> "listener"
            HomeMode.EXPRESSER -> "expresser"
        }

        val response = authApi.updateUser(UpdateUserRequest(homeMode = modeValue))
        // Only the outer message is reported here, even when the failure came from data.error.
        if (response.code != 0 || response.data.error != 0) {
            throw Exception(response.msg)
        }

        // The local user is patched only after the server accepts the change, and only if a user
        // is stored.
        userStore.user.first()?.let { user ->
            userStore.saveUser(user.copy(homeMode = modeValue))
        }

        Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * 更新 Pull 来源设置到服务器，并更新本地 UserStore。
     */
    suspend fun updateEnablePull(enablePull: String): Result<Unit> {
        return try {
            val response = authApi.updateUser(
                UpdateUserRequest(enablePull = enablePull)
            )
            if (response.code != 0 || response.data.error != 0) {
                return Result.failure(Exception(response.msg))
            }
            val currentUser = userStore.user.first()
            if (currentUser != null) {
                userStore.saveUser(currentUser.copy(enablePull = enablePull))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 更新资料配色到服务端，并同步到本地用户状态。
     */
    suspend fun updateThemeColor(themeColorId: String, pickedByUser: Boolean = false): Result<Unit> {
        return try {
            // themeClassic is sent as false only when the user picked the color. Otherwise it is
            // null. Locally the existing themeClassic is kept unless the color was picked.
            val response = authApi.updateUser(
                UpdateUserRequest(themeColorId = themeColorId, themeClassic = if (pickedByUser) false else null)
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
            // Clearing the frame sends an empty string to the server but stores null locally.
            val response = authApi.updateUser(
                UpdateUserRequest(avatarFrameId = avatarFrameId ?: "")
            )
            if (response.code != 0 || response.data.error != 0) {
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
            val response = authApi.updateUser(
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
            // This runs the full login flow, so a successful check also saves fresh auth,
            // reapplies home mode and theme, and clears local state if the phone belongs to a
            // different account. Youth mode is turned off only after login succeeds.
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
            val res = authApi.getInvitation()
            if (res.code == 0 && res.data.error == 0) Result.success(res.data)
            else Result.failure(Exception(res.msg))
        } catch (e: Exception) { rethrowIfCancellation(e); Result.failure(e) }
    }

    /** 拉取当前会员订单 + 同步刷新 Pro 等权益到本地 user。 */
    suspend fun listProOrders(): Result<ProOrdersDataResponse> {
        return try {
            // The session is captured before the request so that its result can be tied to the
            // account that asked for it.
            val session = userStore.session.first() ?: return Result.failure(Exception("请先登录"))
            val res = authApi.listProOrders()
            val currentSession = userStore.session.first()
            // If the session changed while the request was in flight, the result is dropped. The
            // CancellationException is returned inside the Result, not thrown.
            if (currentSession != session) return Result.failure(CancellationException("Account changed"))
            if (res.code == 0 && res.data.error == 0) {
                val current = userStore.user.first()
                if (current != null && current.oid == session.userOid) {
                    // canUseAvatarFrames is true only when the entitlement value is exactly 1. A missing
                    // key gives false.
                    val updated = current.copy(
                        isPro = res.data.isPro,
                        canUseAvatarFrames = res.data.entitlements["avatar_frames"] == 1,
                        memberExpiry = res.data.expiryTime,
                    )
                    // The user is written only when a Pro field actually changed, and through
                    // saveUserIfCurrent with the original token.
                    if (updated != current) userStore.saveUserIfCurrent(updated, session.token)
                }
                Result.success(res.data)
            }
            else Result.failure(Exception(res.msg))
        } catch (e: Exception) { rethrowIfCancellation(e); Result.failure(e) }
    }

    suspend fun applyDeletion(phone: String, password: String): Result<Unit> {
        return try {
            val res = authApi.applyDeletion(ApplyDeletionRequest(phone = phone, password = password))
            if (res.code == 0 && res.data.error == 0) Result.success(Unit)
            else Result.failure(Exception(res.msg))
        } catch (e: Exception) { rethrowIfCancellation(e); Result.failure(e) }
    }

    suspend fun changePhoneSendCode(password: String, newPhone: String): Result<String> {
        return try {
            val response = authApi.changePhoneSendCode(ChangePhoneSendCodeRequest(password, newPhone))
            if (response.code == 0) {
                // A null body with a zero code throws at !!, and the catch turns that into a
                // failure.
                val data = response.data!!
                if (data.error == 0) Result.success(data.msg) else Result.failure(Exception(data.msg))
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            Result.failure(e)
        }
    }

    /** 修改手机号。 */
    suspend fun changePhone(password: String, newPhone: String, code: String): Result<String> {
        return try {
            val response = authApi.changePhone(ChangePhoneRequest(password, newPhone, code))
            if (response.code != 0) return Result.failure(Exception(response.msg))
            val data = response.data!!
            if (data.error != 0) return Result.failure(Exception(data.msg))
            // The formatted number from the server is preferred. If it is absent, the number the
            // user typed is stored and returned.
            val displayPhone = data.phoneE164 ?: newPhone
            val currentUser = userStore.user.first()
            if (currentUser != null) {
                userStore.saveUser(currentUser.copy(phoneE164 = displayPhone))
            }
            Result.success(displayPhone)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            Result.failure(e)
        }
    }

    // Decides the theme after a session is set up or refreshed. It is called from inside
    // userInfo's lock, and updateThemeColor does not take that lock.
    private suspend fun applyThemeColorForSession(user: User) {
        val serverThemeId = user.themeColorId
        val localThemeId = ThemeStore.getSelectedColorId()
        when {
            // A non-blank server color wins. If there is none and no local color either, the
            // default is applied. Otherwise the local color is applied and sent to the server
            // without pickedByUser, so themeClassic is not sent.
            !serverThemeId.isNullOrBlank() -> ThemeStore.syncFromServer(serverThemeId, user.themeClassic)
            localThemeId.isNullOrBlank() -> ThemeStore.applyDefaultColor()
            else -> {
                ThemeStore.updateColorById(localThemeId, user.themeClassic)
                // Push the local color to the server; the result is ignored.
                updateThemeColor(localThemeId)
            }
        }
    }
}

/**
 * Null maps to -1, and any given value passes through unchanged.
 */
internal fun visibleDiaryLimitForRequest(limit: Int?): Int = limit ?: -1

/**
 * A null list gives an empty result. Keys, labels and placeholders are trimmed, and a blank
 * placeholder becomes null.
 */
internal fun mapSignupSourceOptions(rows: List<SignupSourceOptionDto>?): List<SignupSourceOption> {
    val seenKeys = HashSet<String>()
    return (rows.orEmpty()).mapNotNull { row ->
        val key = row.key?.trim().orEmpty()
        val label = row.label?.trim().orEmpty()
        // Because of short-circuiting, a key is recorded as seen only for rows whose key and label
        // are both non-empty, and the first such row wins. For example, rows (" a ","A"),
        // ("a","B") and ("b","") give a single option with key a and label A.
        if (key.isEmpty() || label.isEmpty() || !seenKeys.add(key)) {
            null
        } else {
            SignupSourceOption(
                key = key,
                label = label,
                allowDetail = row.allowDetail,
                detailPlaceholder = row.detailPlaceholder?.trim()?.takeIf(String::isNotEmpty),
            )
        }
    }
}
