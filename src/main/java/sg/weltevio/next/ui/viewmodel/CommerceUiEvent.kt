/*
 * Carries one-off commerce screen events: a plain text message or a completed payment order.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.PaymentOrderDto

sealed interface CommerceUiEvent {
    data class Message(val text: String) : CommerceUiEvent
    data class PaymentCompleted(val order: PaymentOrderDto) : CommerceUiEvent
}
