/*
 * A second lazy-list item that draws the same FeedbackThreadLoadingRow as
 * FeedbackThreadsLoadingItem.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object FeedbackThreadsLoadingItemCopy {

    val content: @Composable LazyItemScope.() -> Unit = {
        FeedbackThreadLoadingRow()
    }
}
