/*
 * Renders a text button whose only action is setting the shared completedOrder state to null, the
 * same reset CopyOrderButton performs after copying.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.model.PaymentOrderDto

internal class DismissOrderButton(
    private val completedOrder: MutableState<PaymentOrderDto?>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { completedOrder.value = null }
        ) {
            Text("好的")
        }
    }
}
