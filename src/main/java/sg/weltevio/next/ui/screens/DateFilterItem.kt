/*
 * Wraps a date filter composable as a lazy list item, calling it with an empty Modifier.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DateFilterItem(
    private val dateFilter: @Composable (Modifier) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        dateFilter(Modifier)
    }
}
