/*
 * Draws the friends section header in a lazy search list. In preview mode it adds 20dp horizontal
 * padding and, once more than three user results exist, a more label whose click passes the
 * normalized query to onNavigateToMoreUsers.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.Chat

internal class FriendsSectionItem(
    private val previewMode: Boolean,
    private val onNavigateToMoreUsers: ((String) -> Unit)?,
    private val normalizedQuery: String,
    private val userResults: MutableState<List<Chat>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val horizontalPadding = if (previewMode) 20.dp else 0.dp
        // With exactly three results, size > 3 is false, so neither the label nor the click
        // handler is shown.
        val friendsMoreText = if (previewMode && userResults.value.size > 3) {
            "\u66f4\u591a\u597d\u53cb"
        } else {
            null
        }
        val friendsMoreClick = if (
            previewMode && userResults.value.size > 3 && onNavigateToMoreUsers != null
        ) {
            // Keyed on the callback and query so the click lambda is reused until one of them
            // changes.
            remember(onNavigateToMoreUsers, normalizedQuery) {
                { onNavigateToMoreUsers(normalizedQuery) }
            }
        } else {
            null
        }
        SearchSectionHeader(
            "\u597d\u53cb",
            horizontalPadding,
            friendsMoreText,
            friendsMoreClick,
        )
    }
}
