package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

// Renders the failed-import summary, the list of failed items and the content panel that wraps them.
@Composable
private fun KehuaFailedItemsContent(
    values: PaddingValues,
    state: KehuaImportEngine.State,
    needsZipReselect: Boolean,
    onStartImport: () -> Unit,
    onRetryItem: (String) -> Unit
) {
    // Outer padding is applied before verticalScroll so the scaffold insets stay fixed, while the
    // inner 20/16 dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "有 ${state.failedItems} 条未导入成功",
            fontSize = 20.sp,
            fontFamily = wqyMicrohei,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (needsZipReselect) {
                "上次的 ZIP 已不在当前会话中，请重新选择原 ZIP 后再逐条补传。"
            } else {
                "可以逐条重新上传。若提示服务器仍在处理，请稍后再试。"
            },
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 13.sp,
            fontFamily = wqyMicrohei,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(14.dp))
        if (needsZipReselect) {
            Button(
                onClick = onStartImport,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appThemeFill().fill,
                    contentColor = appThemeFill().onFill
                )
            ) {
                Text(
                    text = "选择 ZIP 并重新导入",
                    fontFamily = wqyMicrohei,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        // Retry is off when the ZIP must be reselected or an import is being canceled; in those
        // states the cards still show but cannot start a retry.
        FailedItemsList(
            items = state.failedItemDetails,
            retryingClientId = state.retryingClientId,
            canRetry = !needsZipReselect && state.phase != KehuaImportEngine.Phase.Canceling,
            onRetryItem = onRetryItem
        )
        // The spacer takes the navigation bar height so the last card can scroll clear of it.
        Spacer(Modifier.navigationBarsPadding())
    }
}

@Composable
private fun FailedItemsList(
    items: List<KehuaImportEngine.FailedImportItem>,
    retryingClientId: String?,
    canRetry: Boolean,
    onRetryItem: (String) -> Unit
) {
    // An empty list draws nothing, not even the leading spacer.
    if (items.isEmpty()) return
    // Remembered so the formatter is built once per composition, not on every recomposition; month
    // and day are not zero-padded.
    val dateFormat = remember { SimpleDateFormat("yyyy 年 M 月 d 日", Locale.CHINA) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(10.dp))
        items.forEach { item ->
            val dateText = item.date?.let { dateFormat.format(it) } ?: "未知时间"
            val isRetrying = retryingClientId == item.clientId
            // Only one item can be retried at a time.
            val retryClickable = canRetry && retryingClientId == null
            // Keyed on onRetryItem and item so each card keeps the same lambda across
            // recompositions until either changes.
            val onRetry = remember(onRetryItem, item) { { onRetryItem(item.clientId) } }
            // hasLocalZip gets canRetry before the one-at-a-time check, so a card keeps its
            // local-ZIP state while another item is retrying.
            FailedItemCard(
                item = item,
                dateText = dateText,
                isRetrying = isRetrying,
                hasLocalZip = canRetry,
                canRetry = retryClickable,
                onRetry = onRetry
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}
