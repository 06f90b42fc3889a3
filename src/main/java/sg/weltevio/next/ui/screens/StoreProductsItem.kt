package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.ui.viewmodel.CommerceUiState
import sg.weltevio.next.ui.viewmodel.CommerceViewModel

/**
 * Renders store section "01": the pack selector when packs are loaded, otherwise a card that
 * reloads the storefront.
 */
internal class StoreProductsItem(
    private val content: StorefrontContentDto?,
    private val boosterPacks: List<BoosterPack>,
    private val viewModel: CommerceViewModel,
    private val commerceState: State<CommerceUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A heading from content wins. The built-in text is used when content, its sections map or
        // the "products" key is missing.
        val products = content?.sections?.get("products") ?: "选择加油包"
        StoreSectionEyebrow(
            "01",
            products,
            Modifier.padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(14.dp))
        // An empty pack list leaves the selector nothing to choose. Tapping the fallback card
        // calls load so the load can be retried.
        if (boosterPacks.isNotEmpty()) {
            // The selected SKU is read from commerceState and changed only through selectProduct.
            BoosterPackSelector(
                boosterPacks,
                commerceState.value.selectedSku,
                viewModel::selectProduct,
                Modifier.padding(horizontal = 20.dp)
            )
        } else {
            // Without any packs, a clickable card is shown in place of the selector.
            Surface(
                onClick = viewModel::load,
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp),
                shape = RoundedCornerShape(16.dp),
                color = StoreCardSurface,
                border = BorderStroke(0.5.dp, StoreDivider)
            ) {
                StoreProductsSurfaceContentFunction(content, commerceState)()
            }
        }
        Spacer(Modifier.height(36.dp))
    }
}
