/*
 * Draws a rounded close icon, tinted with the accent color passed to the constructor, with no
 * content description.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class CloseIconContent(
    private val accent: Color,
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            tint = accent,
        )
    }
}
