package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import sg.weltevio.next.data.model.UserDto

/** Stores a fetched friend list on success and always ends the loading state. */
class FriendListFetchCollector(
    private val friends: MutableState<List<UserDto>>,
    private val isLoading: MutableState<Boolean>,
) : FlowCollector<Result<List<UserDto>>> {
    override suspend fun emit(value: Result<List<UserDto>>) {
        // A failed result leaves the previous friend list in place.
        value.onSuccess { friends.value = it }
        // Cleared on every emission, failures included, so loading never stays on.
        isLoading.value = false
    }
}
