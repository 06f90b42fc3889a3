package sg.weltevio.next.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.ChatUserUpdate
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.theme.wqyMicrohei

/** A friend who posted recently: avatar and remark or name; a tap opens them. */
@Composable
fun FriendUpdateItem(update: ChatUserUpdate, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(64.dp).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AvatarWithFrame(avatarPath = update.avatarPath, displayName = update.name, frameId = update.avatarFrameId, size = 48.dp)
        Spacer(Modifier.height(4.dp))
        Text(
            update.remark?.takeIf { it.isNotBlank() } ?: update.name,
            fontSize = 11.sp,
            fontFamily = wqyMicrohei,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
