/*
 * Renders a muted 22sp badge confirming that a payment order is now in effect.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ProOrderStatusText(order: PaymentOrderDto) {
    ProBadgeText(
        "${order.title} 已生效。\n订单号：${order.oid}",
        color = ProPageMuted,
        fontSize = 22.sp,
        fontFamily = wqyMicrohei
    )
}
