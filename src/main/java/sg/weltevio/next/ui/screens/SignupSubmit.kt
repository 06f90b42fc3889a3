/*
 * Submits a signup through AuthRepository using values held in Compose state. It then clears the
 * loading flag and either calls the success callback or stores the failure message.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.domain.model.SignupSourceOption

internal suspend fun submitSignup(
    repository: AuthRepository,
    name: MutableState<String>,
    gender: MutableState<String?>,
    password: MutableState<String>,
    inviteCode: MutableState<String>,
    signupSource: MutableState<String?>,
    signupSourceDetail: MutableState<String>,
    selectedSourceOption: SignupSourceOption?,
    isLoading: MutableState<Boolean>,
    onSignupSuccess: () -> Unit,
    errorMsg: MutableState<String?>
) {
    // The gender must already be set, since it is unwrapped with !!. The invite code is sent only
    // when a signup source is chosen and the code isn't blank; for example, a null source with
    // code "ABC" sends null. The detail is sent only when the selected option allows detail.
    val result = repository.signup(
        name = name.value,
        gender = gender.value!!,
        password = password.value,
        inviteCode = inviteCode.value.takeIf { signupSource.value != null && it.isNotBlank() },
        signupSource = signupSource.value,
        signupSourceDetail = signupSourceDetail.value
            .takeIf { selectedSourceOption?.allowDetail == true }
    )
    // The loading flag is cleared before either branch runs, so both outcomes leave the form
    // usable again.
    isLoading.value = false
    result.onSuccess {
        onSignupSuccess()
    }
    result.onFailure { errorMsg.value = it.message }
}
