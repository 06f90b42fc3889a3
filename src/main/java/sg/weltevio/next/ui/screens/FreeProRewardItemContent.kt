/*
 * Draws the lazy-list row at a given index as a reward history row styled by the palette.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.data.model.ProOrderItemDto

class FreeProRewardItemContent(private val items: List<ProOrderItemDto>, private val palette: XhsPalette) {
    @Composable
    fun invoke(item: LazyItemScope, index: Int) {
        // An index outside items throws.
        val record = items[index]
        FreeProRewardHistoryRow(record, palette)
    }
}
