/*
 * Shows one pager page as a zoomable view of the image at that page index, which must be within
 * the list's bounds.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.LocalMedia

internal class ImagePreviewerPage(
    private val images: List<LocalMedia>
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        ZoomableImage(imageUri = images[page].uri)
    }
}
