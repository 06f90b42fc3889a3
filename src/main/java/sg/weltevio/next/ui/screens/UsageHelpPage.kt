/*
 * Draws one square help page with rounded corners, showing the image at that page's index once it
 * is present and leaving the box empty otherwise.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
internal fun PagerScope.UsageHelpPage(page: Int, helpImages: MutableState<List<ImageBitmap>?>) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The value is null until a list is set, and the list may hold fewer images than there are
        // pages; getOrNull turns both cases into an empty box rather than a crash, and reading the
        // state here makes the page recompose when the list arrives.
        val img = helpImages.value?.getOrNull(page)
        if (img != null) {
            Image(
                bitmap = img,
                contentDescription = "使用帮助 ${page + 1}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
