/*
 * Draws AppIcons.Share with Material Icon rather than AppIcon, at 18 dp and onSurface tint, and
 * labels it "分享" (share) for accessibility services.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcons

@Composable
internal fun ShareIcon() {
    Icon(
        imageVector = AppIcons.Share,
        contentDescription = "分享",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
