package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.ui.components.AvatarWithFrame

// Stores the commenter's preview data, falling back to the user's own avatar and frame,
// then opens the profile.
private fun openCommentProfile(comment: Comment, onOpenProfile: (String) -> Unit) {
    // Stored before onOpenProfile runs, so the preview data is already there when the profile
    // opens.
    UserProfilePreviewStore.put(
        comment.user.oid,
        comment.user.displayName,
        comment.avatarPath ?: comment.user.avatarPath,
        comment.avatarFrameId ?: comment.user.avatarFrameId
    )
    onOpenProfile(comment.user.oid)
}

private fun copyCommentText(
    haptic: HapticFeedback,
    clipboardManager: ClipboardManager,
    context: Context,
    text: String
) {
    // Blank or whitespace-only text does nothing: no vibration, no clipboard change and no toast.
    if (text.isBlank()) {
        return
    }
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    clipboardManager.setText(AnnotatedString(text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

@Composable
private fun CommentAvatar(
    avatarPath: String,
    displayName: String,
    avatarFrameId: String,
    onClick: () -> Unit,
) {
    // Arguments are positional in name, path, frame order, unlike this function's parameter order.
    AvatarWithFrame(
        displayName,
        avatarPath,
        avatarFrameId,
        36.dp,
        onClick = onClick,
    )
}
