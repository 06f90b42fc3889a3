/*
 * Lazy-list item hint saying new progress will appear here and more can be added, in 14 sp
 * onSurfaceVariant text.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object FeedbackThreadsNewProgressHint {

    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            "有新的进展会显示在这里，你也可以继续补充。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )
    }
}
