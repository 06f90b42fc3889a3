/*
 * Snapshot of the reward order list: loading by default, with no orders or error.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.ProOrderItemDto

data class FreeProRewardHistoryState(
    val isLoading: Boolean = true,
    val orders: List<ProOrderItemDto> = emptyList(),
    val errorMessage: String? = null
)
