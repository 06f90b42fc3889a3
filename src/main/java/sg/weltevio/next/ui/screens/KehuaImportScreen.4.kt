package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

// Draws the card for one failed import item, with a retry button.
@Composable
private fun FailedItemCard(
    item: KehuaImportEngine.FailedImportItem,
    dateText: String,
    isRetrying: Boolean,
    hasLocalZip: Boolean,
    canRetry: Boolean,
    onRetry: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)

    // The error container at 28% alpha keeps the card a light tint rather than a solid error
    // block.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.28f)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = dateText,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        fontFamily = wqyMicrohei
                    )
                    Spacer(Modifier.height(4.dp))
                    // The snippet is capped at 3 lines so long posts don't stretch the card.
                    Text(
                        text = item.snippet,
                        fontSize = 14.sp,
                        fontFamily = wqyMicrohei,
                        lineHeight = 21.sp,
                        maxLines = 3
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // The video note is appended only when hasVideo is set. An item with 3 images and a
            // video reads "图片 3 张，含视频（视频会跳过）".
            val mediaSummary = buildString {
                append("图片 ${item.imageCount} 张")
                if (item.hasVideo) {
                    append("，含视频（视频会跳过）")
                }
            }
            Text(
                text = mediaSummary,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )

            Spacer(Modifier.height(4.dp))
            Text(
                text = "原因：${item.reason}",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )

            Spacer(Modifier.height(10.dp))
            // Only canRetry enables the button, and both labels call the same onRetry. isRetrying
            // just swaps the label for a spinner, so the caller must clear canRetry to block
            // repeat taps during a retry. The disabled content keeps full onFill, so only the
            // container fades to 35% alpha.
            Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                enabled = canRetry,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appThemeFill().fill,
                    contentColor = appThemeFill().onFill,
                    disabledContainerColor = appThemeFill().fill.copy(alpha = 0.35f),
                    disabledContentColor = appThemeFill().onFill
                )
            ) {
                if (isRetrying) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = appThemeFill().onFill
                    )
                    // Button content lays out in a row, so this horizontal gap sits between the
                    // spinner and its text.
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "处理中...",
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        color = appThemeFill().onFill
                    )
                } else {
                    // Without a local zip the same button asks for an upload instead of a
                    // re-import.
                    Text(
                        text = if (hasLocalZip) "重新导入" else "上传Zip文件到这里",
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        color = appThemeFill().onFill
                    )
                }
            }
        }
    }
}
