package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.data.model.UserDto

// Caches the friend's preview data before navigating to their profile.
internal class FriendEntryClickAction(
	private val friend: UserDto,
	private val onNavigateToUserProfile: (String) -> Unit,
) : Function0<Unit> {
	/**
	 * The preview is stored before navigating, so it is already in place when the profile for
	 * friend.oid opens.
	 */
	override fun invoke() {
		UserProfilePreviewStore.put(friend.oid, friend.name, friend.avatarPath, friend.avatarFrameId)
		onNavigateToUserProfile(friend.oid)
	}
}
