/*
 * Screen state: loaded gift, loading flag, and optional error message.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.GiftDetailDto

data class GiftDetailUiState(
    val gift: GiftDetailDto? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)
