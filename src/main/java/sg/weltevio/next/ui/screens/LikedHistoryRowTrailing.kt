/*
 * Trailing slot of a lit-history row: a small spinner while that row's delete runs, otherwise a
 * delete icon with an accessibility label, tinted with the passed colour at 55 percent opacity.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LikedHistoryRowTrailing(
    isDeleting: Boolean,
    onSurface: Color
) {
    if (isDeleting) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "删除点亮记录",
            tint = onSurface.copy(alpha = 0.55f)
        )
    }
}
