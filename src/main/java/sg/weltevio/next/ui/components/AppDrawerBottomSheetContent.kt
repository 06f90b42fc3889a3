/*
 * Renders three rows that act on a shared nullable background target, either HOME or PROFILE, held
 * in backgroundActionTarget. The change and delete rows read that target, call the matching
 * callback, then set the target back to null. The cancel row only clears the target. Every row
 * plays a long-press haptic first.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

// Content of the background action bottom sheet shown by AppDrawer.
@Composable
internal fun ColumnScope.AppDrawerBottomSheetContent(
    haptic: HapticFeedback,
    onSelectHomeBackground: () -> Unit,
    onSelectProfileBackground: () -> Unit,
    onDeleteHomeBackground: () -> Unit,
    onDeleteProfileBackground: () -> Unit,
    backgroundActionTarget: MutableState<BackgroundActionTarget?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
    ) {
        ListItem(
            headlineContent = AppDrawerSingletons.changeBackgroundLabel,
            modifier = Modifier
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // With a null target the row calls no callback, so the click only gives haptic
                    // feedback and the reset below.
                    when (backgroundActionTarget.value) {
                        BackgroundActionTarget.HOME -> onSelectHomeBackground()
                        BackgroundActionTarget.PROFILE -> onSelectProfileBackground()
                        null -> Unit
                    }
                    // The reset comes after the when, so the target is read before it is cleared,
                    // and it runs on every path, null included.
                    backgroundActionTarget.value = null
                }
        )
        ListItem(
            headlineContent = AppDrawerSingletons.deleteBackgroundLabel,
            modifier = Modifier
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Same dispatch as the change row, but to the delete callbacks: with PROFILE
                    // set, onDeleteProfileBackground runs and the target then becomes null.
                    when (backgroundActionTarget.value) {
                        BackgroundActionTarget.HOME -> onDeleteHomeBackground()
                        BackgroundActionTarget.PROFILE -> onDeleteProfileBackground()
                        null -> Unit
                    }
                    backgroundActionTarget.value = null
                }
        )
        ListItem(
            headlineContent = AppDrawerSingletons.cancelLabel,
            modifier = Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // Cancel calls no callback and only clears the target.
                backgroundActionTarget.value = null
            }
        )
    }
}
