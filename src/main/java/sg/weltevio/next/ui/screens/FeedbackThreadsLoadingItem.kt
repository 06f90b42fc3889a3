/*
 * Holds a lazy-list item that draws FeedbackThreadLoadingRow as a loading placeholder.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object FeedbackThreadsLoadingItem {

    val content: @Composable LazyItemScope.() -> Unit = {
        FeedbackThreadLoadingRow()
    }
}
