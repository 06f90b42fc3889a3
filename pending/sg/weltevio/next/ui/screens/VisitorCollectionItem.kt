/*
 * Supplies one grid cell of visitor collections. It takes the collection at the index, features
 * only index 0, cycles colour palettes by position and passes VisitorCollectionCard a remembered
 * click lambda.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.domain.model.DiaryCollection

private class VisitorCollectionItem(
    private val items: List<DiaryCollection>,
    private val onOpen: (DiaryCollection) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val collection = items[index]
        val isFeatured = index == 0
        // Palettes repeat by position: with three palettes, index 4 gives 4 % 3 = 1.
        val blockIndex = index % VisitorCollectionColors.size
        val palette = VisitorCollectionColors[blockIndex]
        // Keyed on onOpen and collection, the lambda survives recomposition until either changes.
        val onClick = remember(onOpen, collection) {
            { onOpen(collection) }
        }
        VisitorCollectionCard(
            collection = collection,
            isFeatured = isFeatured,
            palette = palette,
            onOpen = onClick
        )
    }
}
