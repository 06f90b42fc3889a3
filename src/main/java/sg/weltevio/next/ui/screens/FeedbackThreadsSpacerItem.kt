/*
 * Lazy-list item that draws only an empty 1 dp spacer, so it takes up almost no room in the list.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object FeedbackThreadsSpacerItem {

    val content: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(1.dp))
    }
}
