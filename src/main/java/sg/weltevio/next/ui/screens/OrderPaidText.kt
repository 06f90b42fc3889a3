/*
 * Shows a paid-order message built from the order's title and oid, in the muted store colour and
 * the wqyMicrohei font.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class OrderPaidText(
    private val order: PaymentOrderDto
) {
    @Composable
    operator fun invoke() {
        // The \n puts the order number on its own line.
        Text(
            text = "${order.title} 已到账。\n订单号：${order.oid}",
            color = StorePageMuted,
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
    }
}
