/*
 * Saves the edited friend and stranger limits onto the current user through the repository. The
 * caller shares state holders for the user, both limits and a saving flag, and the flag is set for
 * the whole save. On success a toast is shown and the screen navigates back; on failure a toast
 * shows the exception message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.domain.model.User

internal class SaveUserAction(
    private val repository: AuthRepository,
    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val isSavingState: MutableState<Boolean>,
    private val userState: State<User?>,
    private val friendLimitState: MutableState<Int>,
    private val strangerLimitState: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // For example, a friend limit of 5 and a stranger limit of -1 save friendVisibleDiaryCount
        // 5 and strangerVisibleDiaryCount null.
        isSavingState.value = true
        // A limit of -1 is saved as null
        val updatedUser = userState.value?.copy(
            friendVisibleDiaryCount = if (friendLimitState.value == -1) null else friendLimitState.value,
            strangerVisibleDiaryCount = if (strangerLimitState.value == -1) null else strangerLimitState.value,
        )
        // With no loaded user there is nothing to save, so the flag is cleared before returning.
        if (updatedUser == null) {
            isSavingState.value = false
            return
        }
        val result = repository.updateUser(updatedUser)
        if (result.isSuccess) {
            Toast.makeText(context, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show()
            onNavigateBack()
        } else {
            // The toast appends the exception message, which may be null, and the screen does not
            // navigate away.
            Toast.makeText(context, "\u4fdd\u5b58\u5931\u8d25: ${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
        isSavingState.value = false
    }
}
