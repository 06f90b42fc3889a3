/*
 * Lazy list item that shows a search section footer with the given error text.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SearchFooterItem(
    private val error: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SearchSectionFooter(error)
    }
}
