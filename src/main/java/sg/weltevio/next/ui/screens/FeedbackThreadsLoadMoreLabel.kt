/*
 * Holds a RowScope button label that asks to load more feedback, set in wqyMicrohei.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object FeedbackThreadsLoadMoreLabel {

    val content: @Composable RowScope.() -> Unit = {
        Text("加载更多反馈", fontFamily = wqyMicrohei)
    }
}
