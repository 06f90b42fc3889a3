/*
 * Draws bold, onSurface-coloured unblock label text in the wqyMicrohei family.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * It has no RowScope receiver, so it fits any plain composable content slot.
 */
internal val unblockButtonLabel: @Composable () -> Unit = {
    Text(
        text = "解除拉黑",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei,
    )
}
