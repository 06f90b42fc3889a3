/*
 * Draws the Material ArrowBack icon in a fixed white rather than a theme colour, with the content
 * description "Back".
 */
package sg.weltevio.next.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ImagePickerPreviewBackIcon {
    @Composable
    fun invoke() {
                Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
    }
}
