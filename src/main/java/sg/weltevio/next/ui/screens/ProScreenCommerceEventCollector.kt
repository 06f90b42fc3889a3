/*
 * Collects commerce UI events and writes their results into Compose state owned by the caller. A
 * message becomes a short toast. A completed payment marks the purchase done and stores its order.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.ui.viewmodel.CommerceUiEvent

internal class ProScreenCommerceEventCollector(
    private val context: Context,
    private val hasCompletedPurchase: MutableState<Boolean>,
    private val completedOrder: MutableState<PaymentOrderDto?>,
    private val showFreeProExitOffer: MutableState<Boolean>
) : FlowCollector<CommerceUiEvent> {
    override suspend fun emit(value: CommerceUiEvent) {
        when (value) {
            is CommerceUiEvent.Message -> Toast.makeText(context, value.text, Toast.LENGTH_SHORT).show()
            is CommerceUiEvent.PaymentCompleted -> {
                hasCompletedPurchase.value = true
                completedOrder.value = value.order
                // Hides the free-Pro exit offer once a purchase completes, so it is not offered
                // after paying.
                showFreeProExitOffer.value = false
            }
        }
    }
}
