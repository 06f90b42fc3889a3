/*
 * Builds the single "Report" entry for a diary item's dropdown menu. Tapping it runs
 * triggerProfileHaptic, clears showMenu and passes the diary to onReport.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import sg.weltevio.next.domain.model.Diary

@Composable
internal fun ColumnScope.UserDiaryItemMenu(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    onReport: (Diary) -> Unit,
    diary: Diary,
    showMenu: MutableState<Boolean>,
) {
    // The diary is one of the keys, so the cached click handler is rebuilt whenever a different
    // diary is shown.
    val onClick = remember(haptic, hapticEnabled, onReport, diary) {
        fun() {
            triggerProfileHaptic(haptic, hapticEnabled);
            showMenu.value = false;
            onReport(diary)
        }
    }
    DropdownMenuItem(
        text = { Text("Report") },
        onClick = onClick
    )
}
