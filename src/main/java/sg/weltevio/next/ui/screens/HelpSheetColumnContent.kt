/*
 * Renders the help sheet body: a title, an explanation of where the proposals come from, a hint
 * that the popularity ranking is not the development order, and a button that hands control to the
 * caller's onFeedback callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 说明底抽内容 */
@Composable
internal fun ColumnScope.HelpColumnContent(onFeedback: () -> Unit) {
    Text("这是什么", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Text(
        "这里是大家在小客服提的反馈整理成的提案。觉得有用就点支持，也可以写写你的使用场景。",
        lineHeight = 22.sp,
    )
    Hint("人气榜按大家的关注排序，不代表开发顺序。")
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
    ) {
    }
    // No state is read here; the caller decides what going to feedback means.
    Button(
        onClick = onFeedback,
        modifier = Modifier.fillMaxWidth().height(46.dp),
    ) { Text("去小客服反馈") }
}
