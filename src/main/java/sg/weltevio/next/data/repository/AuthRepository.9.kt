package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.AuthApi
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.ChangePhoneRequest
import sg.weltevio.next.data.model.ChangePhoneSendCodeRequest
import sg.weltevio.next.domain.model.User

class AuthRepository(
	private val api: AuthApi,
	private val userStore: UserStore
) {
	suspend fun changePhoneSendCode(password: String, newPhone: String): Result<String> {
		return try {
			val response = api.changePhoneSendCode(ChangePhoneSendCodeRequest(password, newPhone))
			if (response.code == 0) {
				val data = response.data!!
				if (data.error == 0) Result.success(data.msg) else Result.failure(Exception(data.msg))
			} else {
				Result.failure(Exception(response.msg))
			}
		} catch (e: Exception) {
			// Cancellation is rethrown so the coroutine still stops instead of the cancel becoming
			// a failed Result.
			if (e is kotlin.coroutines.cancellation.CancellationException) throw e
			Result.failure(e)
		}
	}

	/** 修改手机号。 */
	suspend fun changePhone(password: String, newPhone: String, code: String): Result<String> {
		return try {
			val response = api.changePhone(ChangePhoneRequest(password, newPhone, code))
			if (response.code != 0) return Result.failure(Exception(response.msg))
			// If code is 0 but data is null, this throws and the catch turns it into a failure.
			val data = response.data!!
			if (data.error != 0) return Result.failure(Exception(data.msg))
			// The phone form returned by the server is preferred; the typed number is used only
			// when none comes back.
			val displayPhone = data.phoneE164 ?: newPhone
			val currentUser = userStore.user.first()
			// With no cached user nothing is saved, yet success is still returned.
			if (currentUser != null) {
				userStore.saveUser(currentUser.copy(phone = displayPhone))
			}
			Result.success(displayPhone)
		} catch (e: Exception) {
			if (e is kotlin.coroutines.cancellation.CancellationException) throw e
			Result.failure(e)
		}
	}

	private suspend fun applyThemeColorForSession(user: User) {
		val serverThemeId = user.themeColorId
		val localThemeId = ThemeStore.getSelectedColorId()
		when {
			// A non-blank server theme wins over the local choice.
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
