/*
 * Composes one lazy list item: the auxiliary action row, then a 12 dp gap beneath it. Two actions
 * set a shared MutableState flag to true, so the owning screen can show order history or the
 * benefits comparison. One action passes straight through to the supplied free-pro callback. The
 * last opens the purchase agreement URL in WebViewActivity, using the stored Context.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sg.weltevio.next.ui.components.purchaseAgreementUrl

internal class ProScreenAuxiliaryItem(
    private val openFreePro: () -> Unit,
    private val context: Context,
    private val showOrderHistory: MutableState<Boolean>,
    private val showBenefitsComparison: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ProAuxiliaryActions(
            onOpenOrderHistory = {
                showOrderHistory.value = true
            },
            onOpenBenefitsComparison = {
                showBenefitsComparison.value = true
            },
            onOpenFreePro = openFreePro,
            onOpenPurchaseAgreement = {
                WebViewActivity.open(
                    context = context,
                    url = purchaseAgreementUrl(),
                    title = "增值服务购买协议",
                )
            },
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        Spacer(
            modifier = Modifier.height(12.dp),
        )
    }
}
