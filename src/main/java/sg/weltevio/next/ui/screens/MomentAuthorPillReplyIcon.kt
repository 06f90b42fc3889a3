/*
 * Draws the reply icon for the moment author pill: a rounded chat bubble outline at 22 dp, tinted
 * with the theme's accent color and labelled "Reply" for accessibility.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun MomentAuthorPillReplyIcon(visualTheme: MomentDetailVisualTheme) {
    Icon(imageVector = Icons.Rounded.ChatBubbleOutline, contentDescription = "Reply", modifier = Modifier.size(22.dp), tint = visualTheme.accent)
}
