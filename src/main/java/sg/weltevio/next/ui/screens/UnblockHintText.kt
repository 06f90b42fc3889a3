/*
 * Draws a secondary-coloured wqyMicrohei hint that unblocking lets the other party interact again.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sg.weltevio.next.ui.theme.wqyMicrohei

internal val unblockHintText: @Composable () -> Unit = {
    Text(
        text = "解除拉黑后，对方可以再次与你互动。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = wqyMicrohei,
    )
}
