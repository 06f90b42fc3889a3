/*
 * Renders a text button that copies the given order's oid through copyStoreOrderOid, using the
 * stored Context. It then sets the shared completedOrder state to null, so readers of that state
 * no longer see a completed order.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.model.PaymentOrderDto

internal class ProScreenOrderCopyButton(
    private val context: Context,
    private val order: PaymentOrderDto,
    private val completedOrder: MutableState<PaymentOrderDto?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                copyStoreOrderOid(context, order.oid)
                completedOrder.value = null
            },
            content = ComposableSingletonsProActivityKt.`lambda$8`,
        )
    }
}
