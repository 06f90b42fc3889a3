package sg.weltevio.next.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.domain.model.Like
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.theme.wqyMicrohei

// Lists the users who liked a diary post: avatar, name and a line of text
// for each like. Tapping the avatar or name opens the liker's profile.
@Composable
private fun LikesSection(
    likes: List<Like>,
    authorOid: String,
    authorName: String,
    currentUserOid: String,
    onProfileClick: (String) -> Unit
) {
    // Seeds the profile preview cache before navigating to the liker's profile.
    fun openProfile(like: Like) {
        // Like-level avatar and frame override the user's own; when the like carries none, the
        // user's values are cached instead. The cached name is displayName, while the row shows
        // user.name.
        UserProfilePreviewStore.put(
            like.user.oid,
            like.user.displayName,
            like.avatarPath ?: like.user.avatarPath,
            like.avatarFrameId ?: like.user.avatarFrameId
        )
        onProfileClick(like.user.oid)
    }

    // An empty likes list renders an empty column with no placeholder.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        likes.forEach { like ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarWithFrame(
                    avatarPath = like.avatarPath,
                    displayName = like.user.name,
                    frameId = like.avatarFrameId,
                    size = 20.dp,
                    onClick = { openProfile(like) }
                )
                Spacer(modifier = Modifier.width(8.dp))
                val isMe = like.user.oid == currentUserOid
                val isAuthorMe = authorOid == currentUserOid
                // The current user's own like shows a fixed label instead of the name, and that
                // label has no click handler, so only the avatar opens the profile.
                if (isMe) {
                    Text(
                        text = "你",
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                        fontFamily = wqyMicrohei,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                } else {
                    Text(
                        text = like.user.name,
                        modifier = Modifier.clickable { openProfile(like) },
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                        fontFamily = wqyMicrohei,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                // Order matters: isMe is checked before isAuthorMe, so when the current user likes
                // their own post the suffix still names the author (same text as else). Only
                // others' likes on the current user's post get the second-person suffix.
                val suffix = when {
                    isMe -> "点亮了 $authorName 的动态"
                    isAuthorMe -> "点亮了你的动态"
                    else -> "点亮了 $authorName 的动态"
                }
                Text(
                    text = suffix,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            }
        }
    }
}
