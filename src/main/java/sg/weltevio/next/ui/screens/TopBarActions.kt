/*
 * Renders the trailing top-bar content of a screen that edits friend and stranger diary limits.
 * While isSavingState is true it shows a spinner. Otherwise it shows a Save button, but only when
 * either edited limit differs from the loaded user's stored value. Pressing Save gives haptic
 * feedback and launches SaveUserAction in the supplied coroutine scope, handing it the same
 * repository, context, callback and states, including isSavingState.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.domain.model.User

internal class TopBarActions(
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val userState: State<User?>,
    private val friendLimitState: MutableState<Int>,
    private val strangerLimitState: MutableState<Int>,
    private val repository: AuthRepository,
    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val isSavingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // While the flag is true the spinner replaces the button, so no second save can be started
        // from this bar.
        if (isSavingState.value) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(16.dp))
        } else {
            // The save button only shows when a limit differs from the stored one
            val isChanged = (friendLimitState.value != (userState.value?.friendVisibleDiaryCount ?: -1)) ||
                    (strangerLimitState.value != (userState.value?.strangerVisibleDiaryCount ?: -1))
            // With no user loaded, both stored values fall back to -1, so any limit other than -1
            // counts as changed. For example, a friend limit of 5 with a null user gives 5 != -1,
            // and Save is shown.
            if (isChanged) {
                // The suspend work runs in the launched coroutine, not in the click lambda, so the
                // click returns at once without waiting for the save.
                TextButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    scope.launch {
                        SaveUserAction(
                            repository,
                            context,
                            onNavigateBack,
                            isSavingState,
                            userState,
                            friendLimitState,
                            strangerLimitState,
                        ).invoke()
                    }
                }) {
                    Text("Save", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
