/*
 * Draws LucidIcon.Image through AppIcon at 26 dp, tinted with the theme's primary colour.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

internal object ImagePickerMultiSelectProIcon {
    @Composable
    fun invoke() {
        // contentDescription is null, so accessibility services treat this icon as decorative and
        // announce nothing for it.
        AppIcon(
            imageVector = LucidIcon.Image,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
