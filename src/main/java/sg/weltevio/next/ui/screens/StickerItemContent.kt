/*
 * Renders one rounded, theme-coloured tile for a lazy grid that calls onUpload when tapped, with
 * fixed inner content supplied by a shared composable.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class StickerItemContent(
    private val isDarkTheme: Boolean,
    private val onUpload: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val bgColor = if (isDarkTheme) Color(0xFF2A2A31) else Color(0xFFF0F0F0)
        val cardShape = RoundedCornerShape(12.dp)
        // An aspect ratio of 1 makes the tile as tall as the grid cell is wide, so every cell
        // stays square.
        val cardModifier = Modifier.aspectRatio(1f)

        Surface(
            modifier = cardModifier.clickable(onClick = onUpload),
            shape = cardShape,
            color = bgColor,
            content = ComposableSingletonsChatDetailScreen.lambda27
        )
    }
}
