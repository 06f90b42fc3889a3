/*
 * Sealed set of moment refill states; only Failed carries data, a message.
 */
package sg.weltevio.next.ui.screens

internal sealed interface MomentRefillUiState {
    data object Idle : MomentRefillUiState
    data object Loading : MomentRefillUiState
    data object Empty : MomentRefillUiState
    data class Failed(val message: String) : MomentRefillUiState
}
