/*
 * State for the gift purchase screen: the catalog, the chosen SKU, and progress flags.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.GiftCatalogDto
import sg.weltevio.next.data.model.GiftProductDto

data class GiftUiState(
    val catalog: GiftCatalogDto? = null,
    val selectedSku: String? = null,
    val isLoading: Boolean = true,
    val isPurchasing: Boolean = false,
    val isSyncing: Boolean = false,
    val activeOrderOid: String? = null,
    val errorMessage: String? = null
) {
    /**
     * Worked out again on each read; it is null when nothing is selected or the SKU is not in the
     * catalog.
     */
    val selectedProduct: GiftProductDto?
        get() = catalog?.products?.firstOrNull { it.sku == selectedSku }
}
