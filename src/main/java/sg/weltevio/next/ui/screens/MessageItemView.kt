/*
 * Renders one chat message row, plus the small helpers a chat list draws around its rows.
 * MessageItemView tests a message in a fixed order and returns early on the first match: revoked,
 * then the three feedback-assistant card kinds, then action and system text. Only messages that
 * pass all of these get the avatar, the send-state marker, the bubble and the long-press menu.
 * MessageBubbleBody chooses the bubble content from the type and payload, and MessageImage
 * resolves a media path before loading it. The remaining functions format time separators, draw
 * the unread divider, tint a located message, and adapt avatar taps and voice playback to plain
 * function types.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.domain.model.FeedbackCard
import sg.weltevio.next.domain.model.FeedbackCardKind
import sg.weltevio.next.domain.model.FeedbackResolutionCard
import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessCard
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessValue
import sg.weltevio.next.domain.model.giftMessageSummary
import sg.weltevio.next.domain.model.giftPayloadString
import sg.weltevio.next.domain.model.isGiftActionPayload
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.FeedbackTicketConfirmContent
import sg.weltevio.next.ui.components.FeedbackTicketDiscardContent
import sg.weltevio.next.ui.components.FeedbackResolutionMessageCard
import sg.weltevio.next.ui.components.ProductAssistantHelpfulnessOptionText
import sg.weltevio.next.ui.components.VoiceMessageBubble
import sg.weltevio.next.ui.components.rememberAuthorizedImageRequest

/**
 * One message row: the avatar, the bubble for its type (text, quote, photo, sticker, voice,
 * revoked) and the send state of my own messages. A long press opens the quick actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageItemView(
    message: Message,
    myUserOid: String,
    myAvatarPath: String,
    myAvatarFrameId: String?,
    myDisplayName: String?,
    peerAvatarPath: String?,
    peerAvatarFrameId: String?,
    peerDisplayName: String,
    onAvatarClick: (String) -> Unit,
    onVoicePlayRequest: (Message, String, String) -> Unit,
    onImageClick: (Map<String, Any>) -> Unit,
    onReplyClick: (Message) -> Unit,
    onFullScreenReply: (String) -> Unit,
    onShowOlder: (String) -> Unit,
    onDownloadSticker: (Message) -> Unit,
    onPreviewSticker: (String) -> Unit,
    onOpenDiary: (String, String?) -> Unit,
    onRetryFailed: (Message) -> Unit,
    onRevoke: (Message) -> Unit,
    onDeleteFailed: (Message) -> Unit,
    onReEditRevoked: (Message) -> Unit,
    hasRevokedText: Boolean,
    isFeedbackAssistant: Boolean,
    currentPreviewRevision: String?,
    feedbackInteractionEnabled: Boolean,
    feedbackDiscardEnabled: Boolean,
    confirmingDraftOid: String?,
    discardingDraftOid: String?,
    submittingHelpfulnessEventOid: String?,
    submittingResolutionEventOid: String?,
    feedbackHelpfulnessSelections: Map<String, ProductAssistantHelpfulnessValue>,
    onDismissFeedbackHelpfulnessPrompt: () -> Unit,
    onSelectFeedbackHelpfulness: (String, ProductAssistantHelpfulnessValue) -> Unit,
    onSubmitFeedbackResolution: (String, String, FeedbackResolutionValue, String) -> Unit,
    onConfirmFeedbackPreview: (String, String) -> Unit,
    onDiscardFeedbackPreview: (String) -> Unit,
    onRetryFeedbackPreview: () -> Unit,
    feedbackThread: (() -> Unit)?,
) {
    // Decides the row's alignment, which avatar is drawn, the revoke wording, and whether send
    // state and revoke are offered.
    val isMe = message.isMe(myUserOid)
    val context = LocalContext.current
    // Darkness is inferred from the background's luminance: a background below mid grey counts as
    // dark. Only the reply preview inside the bubble uses it.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // A revoked message shrinks to a centred notice. Re-editing is offered only to the sender and
    // only when hasRevokedText is true. The return skips the bubble and the menu.
    if (message.isRevoked()) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = if (isMe) "你撤回了一条消息" else "$peerDisplayName 撤回了一条消息",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (isMe && hasRevokedText) {
                TextButton(onClick = { onReEditRevoked(message) }) { Text("重新编辑", fontSize = 12.sp) }
            }
        }
        return
    }
    // The payload is tried as a helpfulness prompt first, then as a resolution card, then as a
    // feedback card, and the first that parses returns. If none parses, the message falls through
    // to the ordinary handling below.
    if (isFeedbackAssistant) {
        // Parsing is remembered per Message instance, so the from() calls run again only when a
        // different message object arrives.
        val helpfulness = remember(message) { ProductAssistantHelpfulnessCard.from(message) }
        val card = remember(message) { FeedbackCard.from(message) }
        val resolution = remember(message) { FeedbackResolutionCard.from(message) }
        if (helpfulness != null) {
            // A selection the caller holds for this event overrides the value stored in the
            // message. A null result means nothing has been chosen yet.
            val selected = feedbackHelpfulnessSelections[helpfulness.eventOid] ?: helpfulness.selectedValue
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp)) {
                if (helpfulness.answer.isNotEmpty()) Text(helpfulness.answer, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                Text(helpfulness.question, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row {
                    // Every option is disabled once any value is chosen, while any helpfulness
                    // submission is running (not only this event's), or when interaction is off.
                    helpfulness.options.forEach { option ->
                        OutlinedButton(
                            onClick = { onSelectFeedbackHelpfulness(helpfulness.eventOid, option.value) },
                            enabled = feedbackInteractionEnabled && selected == null &&
                                submittingHelpfulnessEventOid == null,
                            modifier = Modifier.padding(end = 8.dp),
                        ) { ProductAssistantHelpfulnessOptionText(selected = selected == option.value, option = option) }
                    }
                }
            }
            return
        }
        if (resolution != null) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // Every resolution card is disabled while any resolution is submitting, but only
                // the card whose eventOid matches shows the submitting state. The message oid is
                // prepended to the callback's arguments so the caller knows which message the card
                // came from.
                FeedbackResolutionMessageCard(
                    card = resolution,
                    enabled = submittingResolutionEventOid == null,
                    isSubmitting = submittingResolutionEventOid == resolution.eventOid,
                    onSubmit = { eventOid, value, comment -> onSubmitFeedbackResolution(message.oid, eventOid, value, comment) },
                    modifier = Modifier.padding(12.dp),
                )
            }
            return
        }
        if (card != null) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(card.title, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                    Text(card.narrative, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    val draftOid = card.draftOid
                    val revision = card.previewRevision
                    // Preview actions need a PREVIEW card with both a draft oid and a revision.
                    // Otherwise a non-null feedbackThread adds a link to the feedback record, and
                    // with neither the card shows only text.
                    if (card.kind == FeedbackCardKind.PREVIEW && draftOid != null && revision != null) {
                        // Only the preview whose revision equals currentPreviewRevision can be
                        // confirmed or discarded. For example, with revisions r1 and r2 in the
                        // history and r2 current, r1 keeps its buttons but they are disabled.
                        val isCurrentPreview = revision == currentPreviewRevision
                        Row {
                            TextButton(
                                onClick = { onConfirmFeedbackPreview(draftOid, revision) },
                                enabled = feedbackInteractionEnabled && isCurrentPreview,
                            ) { FeedbackTicketConfirmContent(isConfirming = confirmingDraftOid == draftOid, isCurrentPreview = isCurrentPreview) }
                            TextButton(
                                onClick = { onDiscardFeedbackPreview(draftOid) },
                                enabled = feedbackDiscardEnabled && isCurrentPreview,
                            ) { FeedbackTicketDiscardContent(isDiscarding = discardingDraftOid == draftOid) }
                            // Unlike confirm and discard, this button does not depend on the
                            // revision, so it stays enabled on older previews whenever interaction
                            // is on.
                            TextButton(onClick = onRetryFeedbackPreview, enabled = feedbackInteractionEnabled) { Text("修改") }
                        }
                    } else if (feedbackThread != null) {
                        TextButton(onClick = feedbackThread) { Text("查看反馈记录") }
                    }
                }
            }
            return
        }
    }
    // Action and system messages render as full-width small text, with no bubble, avatar or menu.
    if (message.type == "action" || message.type == "system") {
        Text(
            text = message.text.orEmpty(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The diary button appears only for a non-blank string diary_oid. comment_oid is optional
        // and becomes null when it is missing or not a string.
        val diaryOid = message.payload?.get("diary_oid") as? String
        if (!diaryOid.isNullOrBlank()) {
            TextButton(onClick = { onOpenDiary(diaryOid, message.payload?.get("comment_oid") as? String) }, modifier = Modifier.padding(horizontal = 16.dp)) { Text("查看日记") }
        }
        return
    }

    // Set by the bubble's own long press and by the long presses that voice, photo, sticker and
    // gift content pass up; cleared when the popup is dismissed.
    val showMessageMenu = remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isMe) {
            AvatarWithFrame(
                avatarPath = peerAvatarPath,
                displayName = peerDisplayName,
                frameId = peerAvatarFrameId,
                size = 36.dp,
                onClick = { onAvatarClick(message.userOid) },
            )
            Spacer(Modifier.width(8.dp))
        } else {
            // Send state is shown only for my own messages, on the side facing the bubble. Failed
            // takes precedence over pending, and tapping the red mark retries.
            when {
                message.isFailed -> TextButton(onClick = { onRetryFailed(message) }) {
                    Text("!", color = MaterialTheme.colorScheme.error, fontSize = 16.sp)
                }
                message.isPending || message.showPendingStatus -> Text(
                    text = "发送中",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.CenterVertically).padding(end = 6.dp),
                )
            }
        }
        // The Box anchors the quick-action popup to the bubble.
        Box {
            val bubbleColor = if (isMe) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceVariant
            // Width is capped at 260 dp. A tap on the bubble retries a failed message and does
            // nothing for any other message.
            Column(
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bubbleColor)
                    .combinedClickable(
                        onClick = { if (message.isFailed) onRetryFailed(message) },
                        onLongClick = { showMessageMenu.value = true },
                    )
                    .testTag("message_bubble"),
            ) {
                MessageBubbleBody(
                    message = message,
                    isMe = isMe,
                    isDark = isDark,
                    onVoicePlayRequest = onVoicePlayRequest,
                    onImageClick = onImageClick,
                    onFullScreenReply = onFullScreenReply,
                    onShowOlder = onShowOlder,
                    onPreviewSticker = onPreviewSticker,
                    peerDisplayName = peerDisplayName,
                    onLongClick = { showMessageMenu.value = true },
                )
            }
            if (showMessageMenu.value) {
                Popup(
                    popupPositionProvider = MessageQuickActionPositionProvider(alignEnd = isMe, verticalMarginPx = 12),
                    onDismissRequest = { showMessageMenu.value = false },
                ) {
                    Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF2A2A31)) {
                        // Counts as confirmed only when the message is neither pending nor failed
                        // and its oid does not start with local-. Both reply and revoke require
                        // this.
                        val confirmed = !message.isPending && !message.isFailed && !message.oid.startsWith("local-")
                        // Revoke is offered while revokeDeadlineAt is null or still in the future:
                        // the != false test treats a missing deadline as no limit. Copy is limited
                        // to text messages, and adding a sticker to messages whose event is
                        // sticker.
                        MessageMenuContent(
                            canCopy = message.type == "text",
                            overlayMenuContentColor = Color.White,
                            copyText = message.text.orEmpty(),
                            context = context,
                            clipboardManager = clipboardManager,
                            canReply = confirmed,
                            onReply = onReplyClick,
                            message = message,
                            canDeleteFailed = message.isFailed,
                            onDeleteFailed = onDeleteFailed,
                            canRevoke = isMe && confirmed && message.revokeDeadlineAt?.after(Date()) != false,
                            onRevoke = onRevoke,
                            canAddSticker = message.payload?.get("event") == "sticker",
                            onAddSticker = onDownloadSticker,
                            showMessageMenu = showMessageMenu,
                        )
                    }
                }
            }
        }
        if (isMe) {
            Spacer(Modifier.width(8.dp))
            AvatarWithFrame(
                avatarPath = myAvatarPath,
                displayName = myDisplayName,
                frameId = myAvatarFrameId,
                size = 36.dp,
                onClick = { onAvatarClick(myUserOid) },
            )
        }
    }
}

@Composable
private fun MessageBubbleBody(
    message: Message,
    isMe: Boolean,
    isDark: Boolean,
    onVoicePlayRequest: (Message, String, String) -> Unit,
    onImageClick: (Map<String, Any>) -> Unit,
    onFullScreenReply: (String) -> Unit,
    onShowOlder: (String) -> Unit,
    onPreviewSticker: (String) -> Unit,
    peerDisplayName: String,
    onLongClick: () -> Unit,
) {
    // Photos, stickers, voices and gifts take their own taps, so they hand the long press on to the menu.
    val payload = message.payload
    // Branches are tested in order, so a voice message never reaches the sticker test, and a gift
    // payload is caught before the image check.
    when {
        message.type == "voice" -> {
            val audioPath = payload?.get("audio_path") as? String
            val localPath = payload?.get("local_path") as? String
            // Accepts any numeric payload type for the duration and falls back to 0 when it is
            // missing or not a number.
            val durationMs = (payload?.get("duration_ms") as? Number)?.toLong() ?: 0L
            // The server path is preferred for display, with the local path as fallback. Playback
            // receives both paths, missing ones passed as empty strings.
            VoiceMessageBubble(
                oid = message.oid,
                audioPath = audioPath ?: localPath,
                durationMs = durationMs,
                isMine = isMe,
                onPlay = { onVoicePlayRequest(message, audioPath.orEmpty(), localPath.orEmpty()) },
                onLongClick = onLongClick,
            )
        }
        payload?.get("event") == "sticker" -> {
            val path = payload["sticker_path"] as? String
            // The tap previews the sticker only when a path exists; with a null path the tap does
            // nothing.
            MessageImage(path = path, modifier = Modifier.size(120.dp), onClick = { path?.let(onPreviewSticker) }, onLongClick = onLongClick)
        }
        isGiftActionPayload(payload) -> {
            // A gift reads as who gave whom what; a tap opens the gift's detail.
            val openGiftDetail = OpenGiftDetailAction(LocalContext.current)
            Column(
                modifier = Modifier
                    .combinedClickableCompat(onLongClick) { giftPayloadString(payload, "gift_oid")?.let(openGiftDetail) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(giftMessageSummary(payload, isMe, peerDisplayName), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                Text("查看礼物", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
        message.type == "image" && payload != null -> {
            // local_uri is used only when there is no thumbnail_path. If neither exists,
            // MessageImage gets null and loads no image.
            val path = (payload["thumbnail_path"] as? String) ?: (payload["local_uri"] as? String)
            // The whole payload goes to onImageClick, not just the chosen path.
            MessageImage(path = path, modifier = Modifier.size(160.dp), onClick = { onImageClick(payload) }, onLongClick = onLongClick)
        }
        else -> {
            // A reply shows the quoted card and a divider above the message text. Locating the
            // quoted message is possible only when msg_oid is present; otherwise onLocate is null.
            if (payload?.get("event") == "reply") {
                val quotedText = payload["msg_text"] as? String
                val quotedOid = payload["msg_oid"] as? String
                // ReplyPreviewCardLambda returns a composable function, which the trailing ()
                // invokes at once.
                ReplyPreviewCardLambda(
                    isDark = isDark,
                    isMe = isMe,
                    onLocate = quotedOid?.let { oid -> { onShowOlder(oid) } },
                    hasPhotoPreview = quotedPhotoReplyPreviewPayload(payload) != null,
                    photoPayload = quotedPhotoReplyPreviewPayload(payload)?.mapValues { it.value!! },
                    text = quotedText.orEmpty(),
                )()
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            }
            // Any type not handled above, unknown ones included, ends up here as plain text, empty
            // when the message carries none.
            val text = message.text.orEmpty()
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
            )
        }
    }
}

@Composable
private fun MessageImage(path: String?, modifier: Modifier, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Remembered per path. URLs starting with http, content: or file: are used as they are, other
    // non-blank paths go through NetworkModule.resolveMediaUrl, and a blank or null path gives a
    // null URL.
    val url = remember(path) {
        path?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http") || it.startsWith("content:") || it.startsWith("file:")) it else NetworkModule.resolveMediaUrl(it) }
    }
    // Crop fills the box set by the caller's size modifier: 120 dp for stickers, 160 dp for
    // photos.
    AsyncImage(
        model = rememberAuthorizedImageRequest(url),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(RoundedCornerShape(10.dp)).combinedClickableCompat(onLongClick, onClick),
    )
}

/**
 * Keeps the ExperimentalFoundationApi opt-in in one place, so the image and gift callers need no
 * annotation.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onLongClick: () -> Unit, onClick: () -> Unit): Modifier =
    combinedClickable(onLongClick = onLongClick, onClick = onClick)

/** The time shown above a message: "HH:mm" today, "M月d日 HH:mm" this year, else with the year. */
internal fun formatTime(date: Date): String {
    // Only year and day of year are compared, never elapsed time. A message sent at 23:50 the
    // previous day therefore gets the M月d日 form, even ten minutes after midnight.
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = date }
    val pattern = when {
        now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> "yyyy年M月d日 HH:mm"
        now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) -> "M月d日 HH:mm"
        else -> "HH:mm"
    }
    // Locale.CHINA fixes the formatting locale regardless of the device setting.
    return SimpleDateFormat(pattern, Locale.CHINA).format(date)
}

@Composable
internal fun MessageTimeSeparator(timeStr: String) {
    Text(
        text = timeStr,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/** The "以下为新消息" line above the first unread message. */
@Composable
internal fun UnreadLine() {
    // The two dividers have equal weight, so they split the leftover width evenly and the label
    // stays centred.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
        Text("以下为新消息", modifier = Modifier.padding(horizontal = 8.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
        HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
    }
}

/** Tints the located message of a search window. */
internal fun Modifier.messageLocateHighlight(active: Boolean, color: Color): Modifier =
    if (active) background(color) else this

/** Avatars of the assistant chat lead nowhere. */
internal object ChatDetailNoOpProfileAction : (String) -> Unit {
    /**
     * The user oid is ignored, so an avatar tap has no effect.
     */
    override fun invoke(userOid: String) = Unit
}

/** Plays or stops a voice message; playback errors show as a toast inside [playVoiceMessage]. */
internal class ChatVoicePlayRequest(private val context: Context) : (Message, String, String) -> Unit {
    override fun invoke(message: Message, audioPath: String, localPath: String) {
        // Each call launches in a new MainScope, so playback runs on the main dispatcher outside
        // any composition scope.
        kotlinx.coroutines.MainScope().launch { playVoiceMessage(context, message, audioPath, localPath) }
    }
}
