package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.ForgotPasswordResetRequest
import sg.weltevio.next.data.model.ForgotPasswordSendCodeRequest
import sg.weltevio.next.data.model.SignupRequest
import sg.weltevio.next.data.model.UserDto
import sg.weltevio.next.domain.model.SignupSourceOption
import sg.weltevio.next.domain.model.User

class AuthRepository(
    private val api: AuthApi,
    private val userStore: UserStore,
    private val onAccountStateActivated: (String) -> Unit
) {
    private companion object

    suspend fun activateSession(token: String, userDto: UserDto) {
        val user = userDto.toDomain()
        prepareLocalStateForAccount(user.oid)
        userStore.saveAuth(token, user)
        // A throwing callback is swallowed, so home mode and theme are still applied after the
        // session is saved.
        runCatching { onAccountStateActivated(user.oid) }
        HomeModeStore.applyServerHomeMode(user.homeMode)
        applyThemeColorForSession(user)
    }

    suspend fun signupSources(): Result<List<SignupSourceOption>> {
        return try {
            val response = api.signupSources()
            if (response.code == 0 && response.data.error == 0) {
                Result.success(mapSignupSourceOptions(response.data.sources))
            } else {
                // The inner message is preferred; the outer one is used when it is blank.
                Result.failure(Exception(response.data.msg.takeIf { it.isNotBlank() } ?: response.msg))
            }
        } catch (e: Exception) {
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
            val src = signupSource?.takeIf { it.isNotBlank() }
            // Detail is sent only with a non-blank source. It is trimmed, capped at 200 characters
            // and dropped if empty, so "  x  " becomes "x".
            val detailOut = if (src != null) {
                signupSourceDetail?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val response = api.signup(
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
            // A zero code with a null user is still a failure; the user is required to build the
            // session.
            if (data.error != 0 || data.user == null) {
                return Result.failure(Exception(data.msg))
            }
            val user = data.user.toDomain()
            // Keep the auth token that is currently stored for the new session
            val token = userStore.authToken.first().orEmpty()
            // Runs before saveAuth so local state is prepared for this oid before the session is
            // persisted.
            prepareLocalStateForAccount(user.oid)
            // Only signup enrolls in onboarding; activateSession does not.
            OnboardingStore.enroll(user.oid)
            userStore.saveAuth(token, user)
            // Swallowed here because auth is already saved; otherwise the catch below would report
            // a failed signup for a stored session.
            runCatching { onAccountStateActivated(user.oid) }
            HomeModeStore.applyServerHomeMode(user.homeMode)
            applyThemeColorForSession(user)
            Result.success(user)
        } catch (e: Exception) {
            // Cancellation must propagate, not become a Result.failure that the caller treats as
            // an ordinary error.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun forgotPasswordSendCode(phone: String): Result<String> {
        return try {
            val response = api.forgotPasswordSendCode(ForgotPasswordSendCodeRequest(phone = phone))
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
            val response = api.forgotPasswordReset(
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
}
