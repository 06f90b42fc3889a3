/*
 * Renders a back-chevron icon button that calls closeProPage and is disabled while a payment is
 * busy.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ProScreenCloseButton(
    closeProPage: () -> Unit,
    isPaymentBusy: Boolean
) {
    IconButton(
        onClick = closeProPage,
        enabled = !isPaymentBusy
    ) {
        ProBackChevron()
    }
}
