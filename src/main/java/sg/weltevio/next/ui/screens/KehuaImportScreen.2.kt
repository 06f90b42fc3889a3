package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun KehuaPreparingContent(
    values: PaddingValues,
    phase: KehuaImportEngine.Phase,
    zipSizeBytes: Long
) {
    // Any other phase leaves the text blank under the spinner.
    val text = when (phase) {
        KehuaImportEngine.Phase.Extracting -> "正在解压 ZIP……"
        KehuaImportEngine.Phase.Parsing -> "正在整理你的旧时光……"
        else -> ""
    }
    Box(
        modifier = Modifier.fillMaxSize().padding(values),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(strokeWidth = 3.dp)
            Spacer(Modifier.height(20.dp))
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                fontFamily = wqyMicrohei,
            )
            // 按 zip 大小估算一个大致耗时提示
            formatPreparingEta(zipSizeBytes)?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

private fun formatPreparingEta(zipSizeBytes: Long): String? {
    // A zero or negative size gives null, so the caller shows neither the spacer nor the hint
    // line.
    if (zipSizeBytes <= 0L) return null
    // Uses 1024-based units, so GB means 1024 MB.
    val mb = zipSizeBytes / 1024.0 / 1024.0
    val sizeText = when {
        // Locale.US keeps the decimal point as "." whatever the device locale, so 1536 MB shows as
        // "1.5 GB".
        mb >= 1024 -> "%.1f GB".format(Locale.US, mb / 1024.0)
        else -> "%.0f MB".format(Locale.US, mb)
    }
    // 按约 8.5 MB/s 的吞吐估算秒数，至少 1 秒
    val estSec = (mb / 8.5).toInt().coerceAtLeast(1)
    val readable = when {
        estSec < 30 -> "大约不到半分钟"
        estSec < 90 -> "大约 1 分钟"
        else -> "大约 ${(estSec + 30) / 60} 分钟"
    }
    return "压缩包 $sizeText，$readable，请稍等"
}
