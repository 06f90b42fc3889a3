/*
 * Renders a text button that copies the held order's oid and then clears the shared completedOrder
 * state.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.model.PaymentOrderDto

internal class CopyOrderButton(
    private val context: Context,
    private val order: PaymentOrderDto,
    private val completedOrder: MutableState<PaymentOrderDto?>
) {
    @Composable
    operator fun invoke() {
        // The oid comes from the order given at construction, so clearing completedOrder
        // afterwards leaves it unchanged.
        TextButton(
            onClick = {
                copyStoreOrderOid(context, order.oid)
                completedOrder.value = null
            }
        ) {
            Text("复制订单号")
        }
    }
}
