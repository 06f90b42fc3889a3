/*
 * Renders the onboarding chat as a lazy list in which each message row fades and slides in, and a
 * trailing typing bubble appears while the model reports typing. Whenever the model's scrollTick
 * changes, the list scrolls to its last row. Each row branches first on the message role (a
 * centred system chip, a left bot bubble, or a right user bubble with its delivery status) and
 * then on the body type to pick a bubble, card or portrait. During layout, every bot and user
 * bubble writes its screen rect into the caller's bubbleBounds map under its message id. The
 * screen reads that map back when the chat finishes.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Delivery
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Message

/** 对话区：消息逐条滑入，[OnboardingChatModel.scrollTick] 每变一次就滚到底。 */
@Composable
internal fun OnbConversation(
    model: OnboardingChatModel,
    colors: OnbColors,
    bubbleBounds: MutableMap<Int, Rect>,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions so the scroll position and the scroll effect below share one
    // state.
    val listState = rememberLazyListState()
    // Keyed on scrollTick, so each bump relaunches the effect and cancels a scroll still in
    // flight.
    LaunchedEffect(model.scrollTick) {
        // The last row (the typing dots when shown), with its bottom edge at the list's bottom.
        val last = model.messages.size - if (model.typing) 0 else 1
        // With 3 messages and typing shown, last is 3, the typing row after the three message
        // rows; without typing it is 2. An empty list without typing gives -1, which skips the
        // scroll.
        if (last >= 0) listState.animateScrollToItem(last, Int.MAX_VALUE / 2)
    }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows are keyed by message id so inserted messages don't reuse another row's state;
        // LazyColumn throws on duplicate keys, so ids must be unique.
        items(model.messages, key = { it.id }) { message ->
            val row = remember(message.id) { OnbRow(message.id) }
            AnimatedVisibility(
                visibleState = row.visibility,
                enter = fadeIn(tween(220)) + slideInVertically(tween(260)) { it / 3 },
            ) {
                OnbMessage(
                    model,
                    message,
                    colors,
                    Modifier.onGloballyPositioned {
                        // Screen coordinates, rewritten on every layout pass; entries are only
                        // added or overwritten here. System rows never receive this modifier.
                        bubbleBounds[message.id] = Rect(it.positionOnScreen(), it.size.toSize())
                    },
                )
            }
        }
        if (model.typing) {
            // The fixed key keeps the indicator's identity, and its index equals messages.size,
            // which is what the scroll effect targets.
            item(key = "typing") { OnbTyping(colors) }
        }
    }
}

@Composable
private fun OnbMessage(model: OnboardingChatModel, message: Message, colors: OnbColors, bubbleModifier: Modifier) {
    // The bubble modifier goes only to bot and user rows, so only they report bounds.
    when (message.role) {
        Message.Role.SYSTEM -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // A system row shows only a text body; any other body gives an empty chip.
            val text = (message.body as? Message.Body.Text)?.text.orEmpty()
            OnbText(
                text,
                12,
                colors.systemInk,
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.systemChip)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        Message.Role.BOT -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            // The modifier sits on the box around the body, so the recorded rect covers the bubble
            // or card rather than the full-width row.
            Box(bubbleModifier) { OnbBody(model, message, colors, user = false) }
        }
        Message.Role.USER -> Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Bottom,
        ) {
            // The status sits to the left of the user's bubble, bottom-aligned with it.
            OnbDelivery(model, message, colors)
            Spacer(Modifier.width(6.dp))
            Box(bubbleModifier) { OnbBody(model, message, colors, user = true) }
        }
    }
}

/** 用户消息旁的送达态；发送失败时点一下重试。 */
@Composable
private fun OnbDelivery(model: OnboardingChatModel, message: Message, colors: OnbColors) {
    // Only FAILED can be tapped, and the tap hands this message to model.retry; NONE draws
    // nothing.
    when (message.delivery) {
        Delivery.SENDING -> OnbText("发送中", 11, colors.muted)
        Delivery.DELIVERED -> OnbText("送达", 11, colors.muted)
        Delivery.READ -> OnbText("已读", 11, colors.muted)
        Delivery.FAILED -> Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(Color(0xFFFF3B30))
                .clickable { model.retry(message) },
            contentAlignment = Alignment.Center,
        ) {
            OnbText("!", 12, Color.White, weight = FontWeight.Bold)
        }
        Delivery.NONE -> {}
    }
}

@Composable
private fun OnbBubble(colors: OnbColors, user: Boolean, content: @Composable () -> Unit) {
    // Bubbles are capped at 280dp wide, and the user's take the accent fill.
    Box(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (user) colors.accent else colors.bubble)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) { content() }
}

@Composable
private fun OnbBody(model: OnboardingChatModel, message: Message, colors: OnbColors, user: Boolean) {
    // This ink applies only to bubble bodies; cards draw with colors.ink whichever side they are
    // on.
    val ink = if (user) colors.onAccent else colors.ink
    when (val body = message.body) {
        is Message.Body.Text -> OnbBubble(colors, user) { OnbText(body.text, 15, ink) }
        // The intro types out: only the characters shown so far are drawn.
        is Message.Body.Intro -> OnbBubble(colors, user) {
            // Without an entry for this id the whole text shows. With introShown 4 on a
            // 10-character text, the first 4 are drawn, and take clamps values past the end.
            val shown = model.introShown[message.id] ?: body.text.length
            OnbText(body.text.take(shown), 15, ink)
        }
        Message.Body.IntroLoading -> OnbBubble(colors, user) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OnbText("小鲸鱼正在帮你写…", 13, colors.muted)
                // Three skeleton bars at 100%, 80% and 60% of the column width.
                listOf(1f, 0.8f, 0.6f).forEach {
                    Box(
                        Modifier
                            .fillMaxWidth(it)
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(colors.skeleton),
                    )
                }
            }
        }
        is Message.Body.ColorPick -> OnbBubble(colors, user) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 2dp padding between the two clips leaves a white ring around the swatch; an
                // unparsable hex falls back to the accent.
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(onbHex(body.color.hex, colors.accent)),
                )
                Spacer(Modifier.width(8.dp))
                OnbText(body.color.name, 15, ink)
            }
        }
        is Message.Body.QuizResult -> OnbCard(colors) {
            OnbText("闪答成绩", 13, colors.muted)
            // One decimal, so 3.46 becomes "3.5 秒"; String.format uses the default locale for the
            // decimal mark.
            OnbText("%.1f 秒".format(body.seconds), 26, colors.accentInk, weight = FontWeight.Bold)
            // The beat line appears only when beat is non-null, and the peer line only when peer
            // is non-empty.
            body.beat?.let { OnbText("超过了 $it% 的用户", 14, colors.ink) }
            if (body.peer.isNotEmpty()) OnbText(body.peer, 12, colors.muted)
        }
        is Message.Body.Post -> OnbCard(colors) {
            OnbText("我的第一条动态", 12, colors.muted)
            OnbText(body.text, 15, colors.ink)
        }
        is Message.Body.Portrait -> OnbPortrait(model, body.full, colors)
    }
}

@Composable
private fun OnbCard(colors: OnbColors, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(colors.bubble)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

/** 画像卡：目前知道的名字、年龄、颜色；[full] 时再加性格和标签。 */
@Composable
private fun OnbPortrait(model: OnboardingChatModel, full: Boolean, colors: OnbColors) {
    // The chosen colour, if any, tints the avatar; otherwise the accent does.
    val accent = model.color?.let { onbHex(it.hex, colors.accent) } ?: colors.accent
    OnbCard(colors) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(accent),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar holds the first character of the name and is blank when the name is
                // empty.
                OnbText(model.name.take(1), 18, Color.White, weight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                OnbText(model.name, 16, colors.ink, weight = FontWeight.SemiBold)
                // Empty or absent parts are dropped. An age label "A" with gender "M" and no
                // colour gives "A · 男生"; any gender other than "F" or "M" is left out.
                val line = listOfNotNull(
                    model.ageLabel.takeIf { it.isNotEmpty() },
                    when (model.gender) {
                        "F" -> "女生"
                        "M" -> "男生"
                        else -> null
                    },
                    model.color?.name,
                ).joinToString(" · ")
                // When all three parts are absent, the joined line is empty and no line is drawn.
                if (line.isNotEmpty()) OnbText(line, 12, colors.muted)
            }
        }
        if (full) {
            if (model.mbtiLabel.isNotEmpty()) OnbText(model.mbtiLabel, 14, colors.accentInk, weight = FontWeight.Medium)
            // Tags ["a", "b"] render as "#a  #b".
            if (model.tagLabels.isNotEmpty()) OnbText(model.tagLabels.joinToString("  #", prefix = "#"), 13, colors.ink)
        }
    }
}

@Composable
private fun OnbTyping(colors: OnbColors) {
    Row(Modifier.fillMaxWidth()) {
        // The typing indicator uses the bot-side bubble, so it sits on the left.
        OnbBubble(colors, user = false) { OnbText("···", 15, colors.muted, weight = FontWeight.Bold) }
    }
}

/** A "#RRGGBB" colour, or [fallback] when it does not parse. */
internal fun onbHex(hex: String, fallback: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
