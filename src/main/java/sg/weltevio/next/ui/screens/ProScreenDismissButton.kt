/*
 * Provides a done button that resets the caller-owned completed-order state to null, which signals
 * that no completed order remains to show.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sg.weltevio.next.data.model.PaymentOrderDto

@Composable
internal fun ProScreenDismissButton(
    completedOrder: MutableState<PaymentOrderDto?>,
) {
    TextButton(
        onClick = remember { { completedOrder.value = null } },
    ) {
        Text("完成", color = ProPageMuted)
    }
}
