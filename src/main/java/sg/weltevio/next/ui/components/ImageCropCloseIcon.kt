/*
 * Draws the Material filled Close icon with a fixed content description and the default Icon tint.
 * ImageCropActivitySingletons calls it.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ImageCropCloseIcon {
    @Composable
    fun invoke() {
        Icon(Icons.Filled.Close, contentDescription = "关闭")
    }
}
