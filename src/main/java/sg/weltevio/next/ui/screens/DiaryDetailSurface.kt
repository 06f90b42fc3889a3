/*
 * Renders the diary's comment section inside a full-width Material surface that sits above the
 * navigation bar inset and uses the theme background. The same MutableState and State holders
 * given here are handed down, so writes made inside the comment section, such as changing
 * highlightedCommentOid, reach the caller's state directly.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import sg.weltevio.next.ui.components.CommentComposer

/**
 * Wraps CommentSectionContent in a full-width surface and passes every argument through unchanged.
 */
@Composable
internal fun DiaryDetailSurface(
    commentComposer: CommentComposer,
    socialEnabled: State<Boolean>,
    replyTarget: CommentComposer,
    isSendingComment: Boolean,
    initialCommentOid: String?,
    highlightedCommentOid: MutableState<String?>,
    isMyDiary: Boolean,
    commentPrivate: CommentComposer,
    commentFocusRequester: FocusRequester,
    commentText: CommentComposer,
) {
    // Zero tonal and shadow elevation keep the surface exactly the background color, with no
    // elevation tint or shadow, and navigationBarsPadding stops the input from being drawn under
    // the system navigation bar.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        color = MaterialTheme.colorScheme.background,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Only the parameter names change here, e.g. socialEnabled becomes socialEnabledState; the
        // values are the caller's own objects.
        CommentSectionContent(
            commentComposer = commentComposer,
            socialEnabledState = socialEnabled,
            replyTargetState = replyTarget,
            isSendingComment = isSendingComment,
            initialCommentOid = initialCommentOid,
            highlightedCommentOidState = highlightedCommentOid,
            isMyDiary = isMyDiary,
            commentPrivateState = commentPrivate,
            commentFocusRequester = commentFocusRequester,
            commentTextState = commentText,
        )
    }
}
