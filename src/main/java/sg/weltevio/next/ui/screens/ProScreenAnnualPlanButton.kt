/*
 * Renders a text button only when an annual billing option exists. Clicking it selects that
 * option's SKU in the commerce view model and hides the avatar frame monthly notice.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import sg.weltevio.next.ui.viewmodel.CommerceViewModel

internal class ProScreenAnnualPlanButton(
    private val annualOption: BillingPlanOption?,
    private val viewModel: CommerceViewModel,
    private val showAvatarFrameMonthlyNotice: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A null annual option renders nothing, so the button is absent rather than disabled.
        if (annualOption != null) {
            TextButton(
                onClick = {
                    viewModel.selectProduct(sku = annualOption.sku)
                    showAvatarFrameMonthlyNotice.value = false
                },
                content = ComposableSingletonsProActivityKt.`lambda$4`,
            )
        }
    }
}
