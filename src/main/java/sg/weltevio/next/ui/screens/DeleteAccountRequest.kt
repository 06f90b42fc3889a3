/*
 * Submits an account-deletion request through the repository with the phone and the current
 * password, then reports the outcome in a toast.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.AuthRepository

suspend fun deleteAccount(
    authRepository: AuthRepository,
    phone: String,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    context: Context,
    onDeleteSuccess: () -> Unit,
) {
    val result = authRepository.applyDeletion(phone, password.value)
    // The flag is cleared before branching, so success and failure both stop the spinner; nothing
    // here sets it to true.
    isLoading.value = false
    result.onSuccess {
        Toast.makeText(context, "注销申请提交成功", Toast.LENGTH_LONG).show()
        onDeleteSuccess()
    }
    result.onFailure { e ->
        Toast.makeText(context, e.message ?: "提交失败", Toast.LENGTH_SHORT).show()
    }
}
