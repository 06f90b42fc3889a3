/*
 * Renders one lazy grid cell by index: the collection at that position goes to CollectionBookCard
 * along with the shared owner flag and open callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.DiaryCollection

internal class CollectionBookCardItem(
    private val items: List<DiaryCollection>,
    private val isOwner: Boolean,
    private val onOpen: (DiaryCollection) -> Unit,
) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, index: Int) {
        val col = items[index]
        CollectionBookCard(col = col, isOwner = isOwner, onOpen = onOpen)
    }
}
