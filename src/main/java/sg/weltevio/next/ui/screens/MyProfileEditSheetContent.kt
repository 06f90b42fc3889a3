/*
 * Builds the edit-profile sheet body from the current user and a save handler that persists edits
 * through AuthRepository. Saving copies the user read at click time with the edited fields and
 * launches updateUser in the given scope. The handler writes false to showEditSheet only when the
 * result succeeds; a failure shows a toast and leaves the sheet open. Cancel closes the sheet
 * without saving anything.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.domain.model.User

/** 编辑资料底栏内容 */
class MyProfileEditSheetContent(
    private val userState: State<User?>,
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val context: android.content.Context,
    private val showEditSheet: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        val user = userState.value
        // The lambda reads userState again instead of using user above, so a save starts from the
        // latest user even though the lambda is remembered. If that value is null at click time,
        // the save does nothing.
        val onSave = remember(userState, scope, authRepository, context) {
            { newName: String, newMotto: String, newColor: String?, newGender: String, newGenderVisible: Boolean ->
                val currentUser = userState.value
                if (currentUser != null) {
                    // A null newColor keeps the existing nameColorId. For example, saving with
                    // newColor null leaves the old name color as it was.
                    val updatedUser = currentUser.copy(
                        name = newName,
                        motto = newMotto,
                        nameColorId = newColor ?: currentUser.nameColorId,
                        gender = newGender,
                        genderVisible = newGenderVisible
                    )
                    // The update runs in the caller's scope, so cancelling that scope also cancels
                    // the pending save.
                    scope.launch {
                        val result = authRepository.updateUser(updatedUser)
                        if (result.isSuccess) {
                            showEditSheet.value = false
                        }
                        // Success and failure are handled separately, so on failure the edits stay
                        // in the open sheet and can be retried.
                        result.exceptionOrNull()?.let { e ->
                            Toast.makeText(context, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        val onDismiss = remember {
            {
                showEditSheet.value = false
            }
        }
        EditProfileSheetContent(
            user = user,
            onSave = onSave,
            onCancel = onDismiss
        )
    }
}
