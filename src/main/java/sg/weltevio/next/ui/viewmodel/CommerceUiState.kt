/*
 * Holds an immutable snapshot of the commerce screen: storefront, chosen SKU, payment orders, pro
 * data, busy flags and an error message.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.ProOrdersDataResponse
import sg.weltevio.next.data.model.StorefrontDto

/**
 * isLoading starts true, so a freshly built state reads as loading before any data has arrived.
 */
data class CommerceUiState(
    val storefront: StorefrontDto? = null,
    val selectedSku: String? = null,
    val paymentOrders: List<PaymentOrderDto> = emptyList(),
    val proData: ProOrdersDataResponse? = null,
    val isLoading: Boolean = true,
    val isPurchasing: Boolean = false,
    val isSyncing: Boolean = false,
    val activeOrderOid: String? = null,
    val errorMessage: String? = null,
)
