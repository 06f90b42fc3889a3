/*
 * Shows one muted status line for the storefront, taking its text from the commerce state and the
 * storefront content.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.CommerceUiState

@Composable
internal fun ProScreenCommerceStatus(
    content: StorefrontContentDto?,
    commerceState: State<CommerceUiState>
) {
    // An error message wins, then content's emptyProducts, even while loading. Only when both are
    // null does isLoading choose between the loading text and a fixed fallback.
    val statusText = commerceState.value.errorMessage
        ?: content?.emptyProducts
        ?: if (commerceState.value.isLoading) {
            content?.loading ?: "正在加载…"
        } else {
            "当前暂无可购买方案"
        }
    ProBadgeText(
        text = statusText,
        modifier = Modifier.padding(16.dp),
        color = ProPageMuted,
        fontFamily = wqyMicrohei
    )
}
