package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.CommerceUiState

/**
 * The card text shown in section "01" when there are no packs: loading, the load error, or the
 * empty-products text. Server texts from content win over the built-in ones.
 */
internal class StoreProductsSurfaceContentFunction(
    private val content: StorefrontContentDto?,
    private val commerceState: State<CommerceUiState>
) {
    @Composable
    operator fun invoke() {
        val state = commerceState.value
        val text = when {
            state.isLoading -> content?.loading ?: "加载中…"
            state.errorMessage != null -> content?.loadFailed ?: "${state.errorMessage}，点按重试"
            else -> content?.emptyProducts ?: "商品暂不可用，请检查服务器商品配置"
        }
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = StorePageMuted,
            fontSize = 13.sp,
            fontFamily = wqyMicrohei,
        )
    }
}
