/*
 * Serves as the item content for a lazy list of gift products: for index i it draws items[i] with
 * GiftProductRow. The row is marked selected when its sku equals state.selectedSku, and it gets
 * the negation of isBusy.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.data.model.GiftProductDto
import sg.weltevio.next.ui.viewmodel.GiftUiState

class ChatGiftPanelItemsDefault4(
    private val items: List<GiftProductDto>,
    private val state: GiftUiState,
    private val isBusy: Boolean,
    private val selectedBg: Color,
    private val accent: Color,
    private val onSelectProduct: (String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        GiftProductRow(
            p,
            p.sku == state.selectedSku,
            !isBusy,
            selectedBg,
            accent,
            remember(onSelectProduct, p) { { onSelectProduct(p.sku) } },
        )
    }
}
