package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import sg.weltevio.next.data.model.UserDto

/** Renders the friend at the given index; clicking it opens that user's profile. */
class FriendListItemContent(
    private val items: List<UserDto>,
    private val onNavigateToUserProfile: (UserDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Read once so the click lambda opens the user at this index.
        val user = items[index]
        FriendItem(
            user,
            { onNavigateToUserProfile(user) },
        )
    }
}
