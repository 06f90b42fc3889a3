/*
 * Shows two tappable account-security rows, one for changing the phone number and one for account
 * deletion, with a faint divider between them. Each row plays a long-press haptic pulse and then
 * calls its own callback. The composable keeps no state and leaves all navigation to the caller.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun AccountSecurityItems(
    haptic: HapticFeedback,
    onNavigateToChangePhone: () -> Unit,
    onNavigateToDeleteAccount: () -> Unit,
) {
    Column {
        // The clickable modifier covers the whole row, so a tap on the headline, the empty space
        // or the chevron all trigger the change-phone callback.
        ListItem(
            headlineContent = {
                Text(text = "修改手机号", fontFamily = wqyMicrohei, fontWeight = FontWeight.Bold)
            },
            modifier = Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onNavigateToChangePhone()
            },
            trailingContent = {
                Icon(Icons.Default.ChevronRight, contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            },
            colors = ListItemDefaults.colors(
                containerColor = MaterialTheme.colorScheme.surface,
                headlineColor = MaterialTheme.colorScheme.onSurface
            )
        )

        // The 16dp start padding keeps the divider off the left edge, and the outline color at 15%
        // alpha keeps it faint against the surface.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
        )

        // The explicit error color on this headline Text wins over the headlineColor passed in
        // colors below, which only reaches text without its own color, so the deletion row reads
        // red while sharing the same colors setup.
        ListItem(
            headlineContent = {
                Text(
                    text = "注销帐号",
                    color = MaterialTheme.colorScheme.error,
                    fontFamily = wqyMicrohei,
                    fontWeight = FontWeight.Bold
                )
            },
            modifier = Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onNavigateToDeleteAccount()
            },
            trailingContent = {
                Icon(Icons.Default.ChevronRight, contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            },
            colors = ListItemDefaults.colors(
                containerColor = MaterialTheme.colorScheme.surface,
                headlineColor = MaterialTheme.colorScheme.onSurface
            )
        )
    }
}
