package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.ui.theme.wqyMicrohei

// Comment list: each row shows avatar, author, reply text, timestamp and actions.
// The highlighted comment is marked and scrolled into view.
@Composable
private fun CommentsSection(
    comments: List<Comment>,
    currentUserOid: String,
    diaryOwnerOid: String,
    onUserClick: (String) -> Unit,
    highlightedOid: String?,
    onDeleteComment: (Comment) -> Unit,
    onReplyComment: (Comment) -> Unit,
    onReplyTargetClick: (String) -> Unit
) {
    // One requester per comment oid, rebuilt whenever the list changes. The getValue lookup below
    // relies on every comment having an entry. Comments with duplicate oids would share the last
    // requester.
    val requesters = remember(comments) { comments.associate { it.oid to BringIntoViewRequester() } }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Reruns when either the highlight or the list changes. An oid that is absent from the list
    // scrolls nothing.
    LaunchedEffect(highlightedOid, comments) {
        highlightedOid?.let { oid -> if (comments.any { it.oid == oid }) requesters[oid]?.bringIntoView() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        comments.forEach { comment ->
            val canDelete = comment.user.oid == currentUserOid || diaryOwnerOid == currentUserOid
            val isHighlighted = highlightedOid == comment.oid
            val primary = MaterialTheme.colorScheme.primary
            val onSurface = MaterialTheme.colorScheme.onSurface
            val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
            Row(
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requesters.getValue(comment.oid)).padding(vertical = 2.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (isHighlighted) {
                    // A thin primary-coloured bar marks the highlighted comment. The spacer keeps
                    // the avatar clear of it.
                    Box(Modifier.padding(top = 2.dp).width(3.dp).height(38.dp).background(primary, RoundedCornerShape(999.dp)))
                    Spacer(Modifier.width(8.dp))
                }
                CommentAvatar(
                    comment.user.name,
                    comment.avatarPath,
                    comment.avatarFrameId,
                    {
                        // The preview is stored before the callback runs, so it is already present
                        // when onUserClick acts on the oid.
                        UserProfilePreviewStore.put(comment.user.oid, comment.user.name, comment.avatarPath, comment.avatarFrameId)
                        onUserClick(comment.user.oid)
                    }
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(comment.user.name,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 13.sp), color = onSurface,
                        fontFamily = wqyMicrohei,
                        modifier = Modifier.clickable {
                            UserProfilePreviewStore.put(comment.user.oid, comment.user.name, comment.avatarPath, comment.avatarFrameId)
                            onUserClick(comment.user.oid)
                        })
                    Spacer(Modifier.height(2.dp))
                    val replyPrefix = "回复 "
                    if (!comment.replyToUserName.isNullOrBlank()) {
                        // Built from the same parts as the annotated text, so a long press copies
                        // exactly the displayed line.
                        val commentContent = "回复 ${comment.replyToUserName}：${comment.content}"
                        val annotatedText = buildAnnotatedString {
                            append(replyPrefix)
                            // Offsets are taken after the prefix, so the style and annotation
                            // cover only the target name. For example, a three-character prefix
                            // followed by the name "Ann" gives the range 3 to 6.
                            val targetStart = length
                            append(comment.replyToUserName)
                            val targetEnd = length
                            val targetOid = comment.replyToUserOid
                            // With a blank target oid the name is still coloured but carries no
                            // annotation. A tap on it then falls through to the replied-comment
                            // jump.
                            if (!targetOid.isNullOrBlank()) addStringAnnotation("reply_user", targetOid, targetStart, targetEnd)
                            addStyle(
                                SpanStyle(color = primary, fontWeight = FontWeight.Medium),
                                targetStart,
                                targetEnd
                            )
                            append("：")
                            append(comment.content)
                        }
                        ClickableText(
                            text = annotatedText,
                            style = MaterialTheme.typography.bodyMedium.copy(color = onSurface, fontFamily = wqyMicrohei, lineHeight = 21.sp),
                            // Long press copies the whole reply line
                            modifier = Modifier.pointerInput(commentContent) {
                                detectTapGestures(onLongPress = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    copyWithEffect(commentContent, clipboard, context)
                                })
                            },
                            onClick = { offset ->
                                annotatedText.getStringAnnotations("reply_user", offset, offset).firstOrNull()?.let { annotation ->
                                    val targetName = comment.replyToUserName
                                    // The comment does not carry the target's avatar or frame, so
                                    // the preview stores only the oid and name.
                                    UserProfilePreviewStore.put(annotation.item, targetName, null, null)
                                    onUserClick(annotation.item)
                                } ?: comment.replyToCommentOid?.let(onReplyTargetClick)
                            }
                        )
                    } else {
                        // Plain comments get the menu from showCommentMenu instead of the
                        // long-press copy used by reply lines.
                        Text(comment.content,
                            fontFamily = wqyMicrohei,
                            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 21.sp), color = onSurface,
                            modifier = Modifier.pointerInput(comment.content) { showCommentMenu(comment, haptic, clipboard, context) })
                    }
                    // Months, days, hours and minutes only, with no year. The Chinese locale fixes
                    // the digits regardless of the device locale.
                    val sdf = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE) }
                    Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(sdf.format(comment.createdAt), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.4f),
                        fontFamily = wqyMicrohei,)
                        // Only the exact value "private" shows the lock label.
                        if (comment.visibility == "private") {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(11.dp), tint = onSurfaceVariant.copy(alpha = 0.4f))
                                Text("仅自己可见", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.4f),
                        fontFamily = wqyMicrohei,)
                            }
                        }
                        Text("回复", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.55f),
                        fontFamily = wqyMicrohei,
                            modifier = Modifier.clickable { onReplyComment(comment) })
                        if (canDelete) Text("删除", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = onSurfaceVariant.copy(alpha = 0.55f),
                        fontFamily = wqyMicrohei,
                            modifier = Modifier.clickable { onDeleteComment(comment) })
                    }
                }
            }
        }
    }
}
