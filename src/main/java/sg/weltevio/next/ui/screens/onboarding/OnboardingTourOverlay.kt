/*
 * Draws the home-page tour over a page. It dims everything but the current step's target through a
 * cut-out, pulses a ring around the target, blocks touches outside it, and places the whale's
 * speech bubble with an arrow pointing at it. All state comes from OnboardingTour. Its bounds are
 * screen coordinates, so each one is shifted by the overlay's own screen offset before drawing.
 * The bubble is first laid out invisible to learn its height; only then are its position and the
 * arrow final. The same overlay on home also flies the freshly posted text from its chat card into
 * the tour envelope.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.themeFillColor

/**
 * 首页引导覆层：小鲸鱼的台词气泡、当前一步的目标高亮和指向它的箭头，以及刚发出的动态飞向信封。
 *
 * 首页（[inDetail] = false）和动态详情页（true）各挂一个；每个只画 [OnboardingTour.isInDetail]
 * 与它相符的那几步。
 */
@Composable
fun OnboardingTourOverlay(inDetail: Boolean) {
    // No current step means no overlay at all.
    val step = OnboardingTour.step ?: return
    // Each page hosts its own overlay, and only the one whose page matches the tour's draws.
    if (OnboardingTour.isInDetail != inDetail) return

    val accent = themeFillColor(ThemeStore.appPrimaryColor.value)
    val colors = rememberOnboardingColors(accent)
    val density = LocalDensity.current
    // windowOffset converts screen coordinates to overlay coordinates. bubbleHeight stays 0 until
    // the bubble has been measured once.
    var windowOffset by remember { mutableStateOf(Offset.Zero) }
    var bubbleHeight by remember { mutableIntStateOf(0) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { windowOffset = it.positionOnScreen() },
    ) {
        // Constraint sizes are in pixels, like every rect used below.
        val winW = constraints.maxWidth.toFloat()
        val winH = constraints.maxHeight.toFloat()

        // The posted text flies from its chat card into the tour envelope on home.
        OnboardingTour.flight?.takeIf { !inDetail && !it.landed }?.let { TourFlight(it, colors, windowOffset) }

        // The flight above is drawn even while the tour is hidden; everything else is skipped.
        if (OnboardingTour.hidden) return@BoxWithConstraints

        // The spot each step points at; steps without one only talk.
        val target = when (step) {
            OnboardingTour.Step.ARRIVED, OnboardingTour.Step.REVISIT -> OnboardingTour.envelopeBounds
            OnboardingTour.Step.PULL -> OnboardingTour.pullEnvelopeBounds
            OnboardingTour.Step.OPENED -> OnboardingTour.likeBounds
            OnboardingTour.Step.LAST -> OnboardingTour.closeBounds
            else -> null
        }
        // Shifted into overlay space and padded by 8dp. A target at screen (100,200)-(200,250)
        // under an overlay at y=50, at density 2, becomes (84,134)-(216,216).
        val hole = target?.translate(-windowOffset.x, -windowOffset.y)?.inflate(with(density) { 8.dp.toPx() })
        if (hole != null) {
            Canvas(Modifier.fillMaxSize()) {
                drawPath(
                    Path().apply {
                        // Even-odd filling of the full rect plus the rounded hole leaves the hole
                        // undimmed.
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(0f, 0f, size.width, size.height))
                        addRoundRect(RoundRect(hole, CornerRadius(18.dp.toPx())))
                    },
                    Color.Black.copy(alpha = if (colors.dark) 0.55f else 0.42f),
                )
            }
            // The ring's corner matches the 18dp cut-out, so it hugs the hole as it grows.
            PulseRing(hole, accent, 18.dp)
            // Everything but the target is held while the step waits on it; a stray tap nudges.
            BlockingRegions(hole, winW, winH) { OnboardingTour.nudge() }
        }

        // At most 380dp wide, with 16dp kept on each side; a 360dp-wide window gives 328dp.
        val bubbleW = min(with(density) { 380.dp.toPx() }, winW - with(density) { 32.dp.toPx() })
        // The status-bar inset moved into overlay space plus 8dp, passed to place as the lowest
        // allowed top.
        val minTop = with(density) { WindowInsets.statusBars.getTop(this) - windowOffset.y + 8.dp.toPx() }
        val anchor = tourAnchor(hole, inDetail, winH, density.density)
        val placed = anchor.place(bubbleHeight.toFloat(), minTop)
        // The arrow needs both a target and a measured bubble, since the bubble's placement
        // depends on its height. The step in the key makes the arrow grow in afresh for each step.
        if (hole != null && bubbleHeight > 0) {
            CurvedArrow(arrowStart(placed, hole, winW, bubbleW, density.density), hole, Color.White, "tour-$step", false)
        }

        // A nudge shakes the bubble.
        val shake = remember { Animatable(0f) }
        // The initial tick of 0 is skipped so nothing shakes on entry. The keyframes swing in dp,
        // and the offset scales them by density, before settling at 0.
        LaunchedEffect(OnboardingTour.nudgeTick) {
            if (OnboardingTour.nudgeTick > 0) {
                shake.animateTo(0f, keyframes {
                    durationMillis = 360
                    -10f at 60
                    10f at 140
                    -6f at 220
                    4f at 290
                })
            }
        }

        // Tapping the bubble advances the tour's lines. Alpha stays 0 until the first measurement,
        // so the bubble never shows at a position guessed with a zero height.
        WhaleBubble(
            colors = colors,
            onDismiss = { OnboardingTour.advanceLine() },
            modifier = Modifier
                .width(with(density) { bubbleW.toDp() })
                .offset {
                    // Centred horizontally, shifted sideways by the shake, with its top taken from
                    // the placed anchor.
                    IntOffset(
                        ((winW - bubbleW) / 2f + shake.value * density.density).roundToInt(),
                        placed.top.roundToInt(),
                    )
                }
                .onSizeChanged { bubbleHeight = it.height }
                .graphicsLayer { alpha = if (bubbleHeight > 0) 1f else 0f },
        ) {
            // Replacing the lines wholesale starts their reveal over.
            key(OnboardingTour.linesGeneration) {
                val shown = OnboardingTour.shownLines
                val first = (shown - OnboardingTour.VISIBLE_LINES).coerceAtLeast(0)
                OnboardingTour.lines.forEachIndexed { i, line ->
                    if (i >= first) {
                        AnimatedVisibility(
                            visible = i < shown,
                            enter = fadeIn(tween(220)) + expandVertically(tween(260)),
                        ) { TourBubbleLine(line, colors) }
                    }
                }
            }
            // The actions row comes after the lines, at the bubble's bottom.
            TourActions(step, colors)
        }
    }
}

/** The buttons a step offers once its lines are read. */
@Composable
private fun TourActions(step: OnboardingTour.Step, colors: OnbColors) {
    // The order matters. WAITING with waitingLong above 0 offers "先逛逛" even before every line is
    // shown, whereas FINALE and PULLED offer "知道啦" only once all lines are shown.
    val action: Pair<String, () -> Unit>? = when {
        step == OnboardingTour.Step.WAITING && OnboardingTour.waitingLong > 0 -> "先逛逛" to { OnboardingTour.waitLonger() }
        !OnboardingTour.allLinesShown -> null
        step == OnboardingTour.Step.FINALE || step == OnboardingTour.Step.PULLED -> "知道啦" to { OnboardingTour.finish() }
        else -> null
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hint stays until the last line is revealed.
        if (!OnboardingTour.allLinesShown) OnbText("点一下继续", 12, colors.muted)
        Spacer(Modifier.weight(1f))
        action?.let { (title, onClick) -> TourButton(title, colors, onClick) }
    }
}

/** Home keeps the bubble clear of the target; the detail page sets it on the reply panel. */
private fun tourAnchor(hole: Rect?, inDetail: Boolean, height: Float, density: Float): BubbleAnchor {
    // A hole centred in the upper 55% puts the bubble 64dp below it, and otherwise 64dp above it.
    // With height 2000 px, a centre at y 900 is under 1100, so the bubble goes below. Without a
    // hole, the detail page sits the bubble 12dp above the reply panel, and elsewhere it goes
    // 120dp above the bottom.
    val replyTop = OnboardingTour.replyPanelTop
    return when {
        hole != null && hole.center.y < 0.55f * height -> BubbleAnchor.Top(hole.bottom + 64 * density)
        hole != null -> BubbleAnchor.Bottom(hole.top - 64 * density)
        inDetail && replyTop != null -> BubbleAnchor.Bottom(replyTop - 12 * density)
        else -> BubbleAnchor.Bottom(height - 120 * density)
    }
}

/** The posted text as a card, flying from its chat bubble to the tour envelope and fading there. */
@Composable
private fun TourFlight(flight: OnboardingTour.Flight, colors: OnbColors, windowOffset: Offset) {
    // Both animations are remembered per text, so a new post restarts at progress 0 and full
    // opacity.
    val progress = remember(flight.text) { Animatable(0f) }
    val fade = remember(flight.text) { Animatable(1f) }
    // runOnboardingFlight drives progress and fade for this flight, restarting when the text
    // changes.
    LaunchedEffect(flight.text) { runOnboardingFlight(progress, fade, flight) }
    // Until the envelope has been measured, the target equals the start, so the card holds still.
    val to = OnboardingTour.envelopeBounds ?: flight.from
    // Position and size blend together; at progress 0.5 the card sits halfway and is halfway
    // between the two sizes.
    val rect = lerp(flight.from, to, progress.value).translate(-windowOffset.x, -windowOffset.y)
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
            .size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() })
            .graphicsLayer { alpha = fade.value }
            .clip(RoundedCornerShape(16.dp))
            .background(colors.bubble)
            .padding(10.dp),
    ) {
        // The flying card shows at most 4 lines, ending in an ellipsis.
        OnbText(flight.text, 13, colors.ink, maxLines = 4)
    }
}

/** One tour line in the bubble. */
@Composable
internal fun TourLine(line: String, colors: OnbColors) {
    // Each line carries a 6dp bottom gap to separate it from the next.
    OnbText(line, 15, colors.ink, Modifier.padding(bottom = 6.dp))
}

@Composable
internal fun TourButton(text: String, colors: OnbColors, onClick: () -> Unit) {
    // A pill-shaped accent button; the clip comes before clickable so the touch ripple keeps the
    // rounded shape.
    OnbText(
        text,
        14,
        colors.onAccent,
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        weight = FontWeight.Medium,
    )
}

/** 小鲸鱼的对话气泡：左下角是小鲸鱼，尾巴指向它；点气泡空白处调 [onDismiss]。 */
@Composable
internal fun WhaleBubble(
    colors: OnbColors,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The avatar and bubble align at the bottom, so the avatar stays at the bubble's lower-left
    // corner as lines are added.
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.bubble),
            contentAlignment = Alignment.Center,
        ) {
            OnbText("🐳", 22, colors.ink)
        }
        Spacer(Modifier.width(18.dp))
        // The weight gives the bubble the width left after the avatar and spacer, but never less
        // than 120dp.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(min = 120.dp)
                .background(colors.bubble, TourBubbleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                )
                .padding(start = 16.dp, end = 16.dp, top = 14.dp),
            verticalArrangement = Arrangement.Top,
        ) { content() }
    }
}

/** A ring around [rect] that breathes outward; [corner] null draws it round. */
@Composable
internal fun PulseRing(rect: Rect, color: Color, corner: Dp?) {
    // The transition restarts from 0 every 1200 ms, so each pulse grows and fades before the next
    // begins.
    val transition = rememberInfiniteTransition(label = "pulseRing")
    val grow by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Restart),
        label = "pulseRingGrow",
    )
    Canvas(Modifier.fillMaxSize()) {
        // The ring grows up to 10dp beyond the rect as it fades; at grow 0.5 it sits 5dp out at
        // half opacity.
        val r = rect.inflate(grow * 10.dp.toPx())
        val stroke = Stroke(width = 2.dp.toPx())
        val tint = color.copy(alpha = 1f - grow)
        if (corner == null) {
            drawOval(tint, r.topLeft, r.size, style = stroke)
        } else {
            // The corner radius grows by the same amount, so the ring stays concentric with the
            // rounded hole.
            drawRoundRect(tint, r.topLeft, r.size, CornerRadius(corner.toPx() + grow * 10.dp.toPx()), style = stroke)
        }
    }
}

/**
 * Four boxes around [hole] (the whole window when null) that swallow every touch and report it to
 * [onTouch]; the hole itself lets touches through to the page.
 */
@Composable
internal fun BlockingRegions(hole: Rect?, winW: Float, winH: Float, onTouch: () -> Unit) {
    val density = LocalDensity.current
    // Four bands cover the window around the hole: full-width bands above and below it, and side
    // bands level with it.
    val regions = if (hole == null) {
        listOf(Rect(0f, 0f, winW, winH))
    } else {
        listOf(
            Rect(0f, 0f, winW, hole.top),
            Rect(0f, hole.bottom, winW, winH),
            Rect(0f, hole.top, hole.left, hole.bottom),
            Rect(hole.right, hole.top, winW, hole.bottom),
        )
    }
    // A hole touching or crossing an edge leaves a band with zero or negative size, which is
    // dropped. Keying pointerInput on onTouch restarts the handler when the callback changes.
    regions.filter { it.width > 0f && it.height > 0f }.forEach { r ->
        Box(
            Modifier
                .offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                .size(with(density) { r.width.toDp() }, with(density) { r.height.toDp() })
                .pointerInput(onTouch) { awaitEachGesture { blockTouch(onTouch) } },
        )
    }
}

/** Where the arrow leaves the bubble: its edge facing [hole], kept off the rounded corners. */
internal fun arrowStart(bubble: PlacedBubble, hole: Rect, winW: Float, bubbleW: Float, density: Float): Offset {
    // Bounds 40dp inside each edge of the horizontally centred bubble, which keep the arrow off
    // the rounded corners.
    val left = (winW - bubbleW) / 2f + 40 * density
    val right = (winW + bubbleW) / 2f - 40 * density
    // Without maxOf, a bubble narrower than 80dp would give coerceIn an inverted range, and
    // coerceIn throws on that. With a 300 px bubble in a 1000 px window at density 2, x is kept
    // within 430..570.
    val x = hole.center.x.coerceIn(left, maxOf(left, right))
    // A hole centred below the bubble starts the arrow 6dp under its bottom; otherwise the arrow
    // starts 6dp above its top.
    return if (hole.center.y > bubble.bottom) Offset(x, bubble.bottom + 6 * density)
    else Offset(x, bubble.top - 6 * density)
}

/** A tapered arrow drawn from [start] to [target], growing in once per [key]. */
@Composable
internal fun CurvedArrow(start: Offset, target: Rect, color: Color, key: String, round: Boolean) {
    // Remembered per key, so a new key starts the grow from 0 again.
    val progress = remember(key) { Animatable(0f) }
    LaunchedEffect(key) { animateCurvedArrowProgress(progress) }
    Canvas(Modifier.fillMaxSize()) {
        // The curve is rebuilt on every draw from the current start and target, and stroked up to
        // the animated progress.
        val curve = ArrowCurve(start, target, round, 6.dp.toPx())
        drawPath(curve.stroke(progress.value, 2.dp.toPx()), color)
    }
}
