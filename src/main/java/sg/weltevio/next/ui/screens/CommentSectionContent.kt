/*
 * Builds the comment area from a mix of state holders: a State for the social switch, a
 * MutableState for the highlighted comment, and three CommentComposer objects whose replyTarget,
 * private and content properties are bound to local variables by property-reference delegation.
 * Because of that binding, the assignments made in click and change handlers are written straight
 * back into those objects. ReplyPreview owns no state; it reports changes through callbacks that
 * write into the delegated variables. The isSendingComment flag locks the visibility toggle, the
 * input field and the reply close button, and swaps the send button for a spinner. A comment is
 * sent only through commentComposer.send().
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import sg.weltevio.next.domain.model.CommentReplyTarget
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.components.CommentComposer
import sg.weltevio.next.ui.components.CommentComposerStatus
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Comment section of the diary detail screen: reply preview, visibility hint
 * with the privacy toggle, composer status and the comment input row.
 */
@Composable
internal fun CommentSectionContent(
    commentComposer: CommentComposer,
    socialEnabledState: State<Boolean>,
    replyTargetState: CommentComposer,
    isSendingComment: Boolean,
    initialCommentOid: String?,
    highlightedCommentOidState: MutableState<String?>,
    isMyDiary: Boolean,
    commentPrivateState: CommentComposer,
    commentFocusRequester: FocusRequester,
    commentTextState: CommentComposer,
) {
    // When this is false the Column gets no children, so only its 12dp vertical padding is laid
    // out.
    val socialEnabled by socialEnabledState
    // Property-reference delegation: each read of replyTarget reads replyTargetState.replyTarget
    // and each assignment writes that property, so `replyTarget = it` in the preview callback
    // changes the composer object rather than a local copy.
    var replyTarget by replyTargetState::replyTarget
    // Writes go to the shared MutableState, so clearing a reply changes the highlight seen by
    // every reader of highlightedCommentOidState.
    var highlightedCommentOid by highlightedCommentOidState
    var isPrivate by commentPrivateState::private
    var commentText by commentTextState::content

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (socialEnabled) {
            // A null target hides both the preview card and the 10dp spacer below it.
            if (replyTarget != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) {
                    // The current target is passed in as a plain value, and changes come back only
                    // through these two lambdas.
                    ReplyPreview(
                        replyTarget = replyTarget,
                        isSendingComment = isSendingComment,
                        initialCommentOid = initialCommentOid,
                        onReplyTargetChange = { replyTarget = it },
                        onHighlightedCommentOidChange = { highlightedCommentOid = it }
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = when {
                        // The owner check comes first, so isPrivate has no effect for visitors: on
                        // someone else's diary with isPrivate true, the text is still "留言仅你和作者可见".
                        !isMyDiary -> "留言仅你和作者可见"
                        isPrivate -> "留言仅自己可见"
                        else -> "留言所有人可见"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    fontFamily = wqyMicrohei,
                    modifier = Modifier.weight(1f)
                )
                
                // Only the diary owner can switch visibility; visitors see the hint text alone,
                // filling the row through its weight.
                if (isMyDiary) {
                    Surface(
                        onClick = {
                            // Visibility can't be changed while a comment is being sent
                            if (!isSendingComment) {
                                // Flips the private property of commentPrivateState through the
                                // delegate, and that flip drives both the hint text above and the
                                // chip colours.
                                isPrivate = !isPrivate
                            }
                        },
                        modifier = Modifier.height(24.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (isPrivate) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                        } else {
                            Color.Transparent
                        },
                    ) {
                        PrivacyChipLabel(isPrivate = isPrivate)
                    }
                }
            }

            // The composer's status appears between the visibility hint and the input row.
            CommentComposerStatus(commentComposer)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field edits commentTextState.content directly, is read-only while sending,
                // and grows from 40dp to at most 120dp tall before it scrolls.
                TextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier
                        .focusRequester(commentFocusRequester)
                        .weight(1f)
                        .heightIn(min = 40.dp, max = 120.dp),
                    enabled = !isSendingComment,
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, fontFamily = wqyMicrohei),
                    placeholder = { ReplyPlaceholderText(replyTarget = replyTargetState) },
                    shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                        cursorColor = MaterialTheme.colorScheme.primary,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                Spacer(modifier = Modifier.width(12.dp))
                // While a send is in flight the spinner takes the button's place, so no second
                // send can be started.
                if (isSendingComment) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    IconButton(
                        onClick = {
                            if (commentText.isNotBlank()) {
                                commentComposer.send()
                            }
                        },
                        enabled = commentText.isNotBlank(),
                    ) {
                        // The icon receives the text holder rather than the current string.
                        SendButtonIcon(commentText = commentTextState)
                    }
                }
            }
        }
    }
}

/**
 * The comment being answered, with a close button. Closing clears the reply target and moves the
 * highlight back to the comment the screen was opened on; it is disabled while a comment sends.
 */
@Composable
private fun ReplyPreview(
    replyTarget: CommentReplyTarget?,
    isSendingComment: Boolean,
    initialCommentOid: String?,
    onReplyTargetChange: (CommentReplyTarget?) -> Unit,
    onHighlightedCommentOidChange: (String?) -> Unit,
) {
    // The row has no end padding; the IconButton's own touch area supplies that spacing.
    Row(
        modifier = Modifier.padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // With a null target this shows "回复 " with no name, and the second line is empty.
            Text(
                text = "回复 ${replyTarget?.name.orEmpty()}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
            Text(
                text = replyTarget?.content.orEmpty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Clearing the target comes first, and then the highlight returns to initialCommentOid;
        // when that is null, the highlight is removed.
        IconButton(
            onClick = {
                onReplyTargetChange(null)
                onHighlightedCommentOidChange(initialCommentOid)
            },
            enabled = !isSendingComment,
        ) {
            // Darkness is judged from the theme background, not the system setting: a near-black
            // background with luminance around 0.02 gives true, and white at 1.0 gives false.
            CancelReplyIcon(isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f)
        }
    }
}

/**
 * Label of the owner's privacy toggle: a lock and "私密", in the primary colour while on.
 */
@Composable
private fun PrivacyChipLabel(isPrivate: Boolean) {
    // The icon and the text share one colour, so both switch together when the toggle flips.
    val color = if (isPrivate) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    }
    Row(
        modifier = Modifier.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description is set; the "私密" text beside the icon serves as the readable
        // label.
        Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(12.dp), tint = color)
        Text(text = "私密", color = color, fontSize = 11.sp, fontFamily = wqyMicrohei)
    }
}
