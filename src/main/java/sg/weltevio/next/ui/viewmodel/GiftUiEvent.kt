/*
 * One-off events: a finished payment order, or a text message to show.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.PaymentOrderDto

sealed interface GiftUiEvent {
    data class PaymentCompleted(val order: PaymentOrderDto) : GiftUiEvent
    data class Message(val text: String) : GiftUiEvent
}
