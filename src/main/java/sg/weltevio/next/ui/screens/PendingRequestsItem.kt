package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import sg.weltevio.next.domain.model.User

// List item linking to the pending friend requests; shows zero while no user is loaded.
internal class PendingRequestsItem(
	private val onNavigateToRequests: () -> Unit,
	private val currentUser: State<User?>,
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
		// Reading currentUser here refreshes the count when the user changes; a null user shows 0.
		PendingRequestsEntry(
			currentUser.value?.pendingRequests ?: 0,
			onNavigateToRequests,
		)
	}
}
