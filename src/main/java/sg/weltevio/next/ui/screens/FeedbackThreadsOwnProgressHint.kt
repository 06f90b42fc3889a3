/*
 * Lazy-list hint saying each matter has its own progress and more can be added at any time, styled
 * like FeedbackThreadsNewProgressHint.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object FeedbackThreadsOwnProgressHint {

    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            "每件事都有自己的进展，也可以随时继续补充。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )
    }
}
