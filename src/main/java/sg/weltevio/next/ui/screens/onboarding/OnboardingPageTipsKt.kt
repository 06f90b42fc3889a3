/*
 * Draws a coach-mark overlay over app screens. Elements tagged with the target modifier report
 * their on-screen rectangle to OnboardingPageTips. The overlay reads the current tip, maps that
 * rectangle into its own window coordinates and cuts a padded hole in a dimmed scrim around it.
 * pageTipAnchor places a bubble above or below the hole, and once the bubble's height is measured
 * an arrow links the two. The bubble button and the blocking regions both advance through
 * OnboardingPageTips.next(), which holds the shared page, index, tips and reported frames.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.math.min
import kotlin.math.roundToInt
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.themeFillColor

/**
 * 页面引导的「目标注册」modifier：挂到页面元素上以记录它在屏幕坐标系的矩形，
 * 供覆层高亮/引线/穿透；离开组合时注销。
 */
fun Modifier.onboardingPageTipTarget(target: OnboardingPageTips.Target): Modifier = composed {
    // Keyed by target, so leaving composition or switching targets reports null and the overlay no
    // longer highlights a stale rectangle.
    DisposableEffect(target) { onDispose { OnboardingPageTips.report(target, null) } }
    // Screen coordinates let rectangles from any window share one space; the overlay later
    // subtracts its own screen offset.
    onGloballyPositioned { coords ->
        OnboardingPageTips.report(
            target,
            Rect(coords.positionOnScreen(), coords.size.toSize()),
        )
    }
}

/**
 * 页面引导覆层：仅当 [OnboardingPageTips.current] 非空时渲染。
 */
@Composable
fun OnboardingPageTipsOverlay(modifier: Modifier = Modifier) {
    // With no current tip nothing below is composed, including the haptic effect.
    val cur = OnboardingPageTips.current ?: return

    val accent = themeFillColor(ThemeStore.appPrimaryColor.value)
    val colors = rememberOnboardingColors(accent)
    val density = LocalDensity.current

    // The overlay's own screen position, updated on each layout pass; it starts at Zero, so the
    // first frame treats the overlay as sitting at the screen origin.
    var windowOffset by remember { mutableStateOf(Offset.Zero) }
    // Stays 0 until the bubble is first measured; the arrow and the bubble's visibility both wait
    // on it.
    var bubbleHeight by remember { mutableIntStateOf(0) }
    val haptics = LocalHapticFeedback.current

    // Restarts whenever page or index changes, so each new tip gives one haptic tick when haptics
    // are enabled.
    LaunchedEffect(OnboardingPageTips.page, OnboardingPageTips.index) {
        if (ThemeStore.hapticEnabled.value) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { windowOffset = it.positionOnScreen() },
    ) {
        val winW = constraints.maxWidth.toFloat()
        val winH = constraints.maxHeight.toFloat()

        val round = cur.target?.round == true
        // 本窗口坐标系下的目标框（null = 无聚焦）
        val hole = OnboardingPageTips.frame(cur.target)?.let {
            // For example, a frame at screen y 300 under an overlay at screen y 24 lands at local
            // y 276, then grows by 10dp on every side.
            val local = it.translate(-windowOffset.x, -windowOffset.y)
                .inflate(with(density) { 10.dp.toPx() })
            // A round target becomes a square of side max(width, height) around the same center,
            // so a 40×60 box yields a 60×60 circle bound.
            if (round) Rect(local.center, maxOf(local.width, local.height) / 2f) else local
        }
        val scrimColor = Color.Black.copy(alpha = if (colors.dark) 0.55f else 0.42f)

        Canvas(modifier = Modifier.fillMaxSize()) {
            val overlay = Path().apply {
                // Even-odd filling makes the hole shape cancel out of the full-window rectangle,
                // leaving the target undimmed.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                hole?.let {
                    if (round) addOval(it) else addRoundRect(RoundRect(it, CornerRadius(18.dp.toPx())))
                }
            }
            drawPath(overlay, scrimColor)
        }
        // Round targets pass no corner radius; rectangular ones use the same 18dp as the cut-out.
        hole?.let { PulseRing(it, accent, if (round) null else 18.dp) }

        // The hole is handed over only when the tip lets touches pass through; the callback
        // advances the tour.
        BlockingRegions(
            if (cur.passesThrough) hole else null, winW, winH,
        ) { OnboardingPageTips.next() }

        // The width is capped at 380dp and keeps 16dp margins per side, so a 360dp-wide window
        // gives a 328dp bubble.
        val bubbleW = min(with(density) { 380.dp.toPx() }, winW - with(density) { 32.dp.toPx() })
        // 气泡避让系统状态栏（换算到本窗口坐标系，再留 8dp 间距）
        val statusBarY = with(density) {
            // The status bar's top inset is moved into this window's coordinates by subtracting
            // the overlay's screen y.
            WindowInsets.statusBars.getTop(this) - windowOffset.y + 8.dp.toPx()
        }
        // The anchor is resolved with the measured bubble height and the status-bar line as
        // inputs.
        val bubbleTarget = pageTipAnchor(hole, winH, density.density).place(bubbleHeight.toFloat(), statusBarY)

        // Before measurement bubbleTarget is computed from a zero height, so the arrow would start
        // from the wrong edge.
        if (hole != null && bubbleHeight > 0) {
            val start =
                arrowStart(bubbleTarget, hole, winW, bubbleW, density.density)
            // The page-index string keys the arrow to the tip currently shown.
            CurvedArrow(start, hole, Color.White, "${OnboardingPageTips.page}-${OnboardingPageTips.index}", round)
        }

        WhaleBubble(
            colors = colors,
            onDismiss = { OnboardingPageTips.next() },
            modifier = Modifier
                .width(with(density) { bubbleW.toDp() })
                .offset {
                    // Centered horizontally; vertically the bubble follows the resolved anchor's
                    // top.
                    IntOffset(
                        ((winW - bubbleW) / 2f).roundToInt(),
                        bubbleTarget.top.roundToInt(),
                    )
                }
                .onSizeChanged { bubbleHeight = it.height }
                .graphicsLayer { alpha = if (bubbleHeight > 0) 1f else 0f },
        ) {
            // The fade-in is delayed 80ms so the 120ms fade-out mostly clears first; new text
            // slides in from a sixth of its height.
            AnimatedContent(
                targetState = OnboardingPageTips.index,
                transitionSpec = {
                    (fadeIn(tween(220, delayMillis = 80)) +
                        slideInVertically(tween(260)) { it / 6 }) togetherWith
                        fadeOut(tween(120)) using
                        SizeTransform(clip = false)
                },
                label = "pageTip",
            ) { i ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // An index outside tips renders an empty column instead of throwing.
                    OnboardingPageTips.tips.getOrNull(i)?.lines?.forEach { line ->
                        TourLine(line, colors)
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The counter is 1-based: index 0 of 5 shows "1/5".
                OnbText(
                    "${OnboardingPageTips.index + 1}/${OnboardingPageTips.tips.size}",
                    12,
                    colors.muted,
                    weight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                TourButton(
                    if (OnboardingPageTips.isLast) "知道啦" else "下一个",
                    colors,
                ) { OnboardingPageTips.next() }
            }
        }
    }
}

/**
 * Dp constants are scaled by density into pixels. With height 2000, density 2 and a hole centered
 * at 500 with bottom 600, 728 < 1440, so Top(728) is returned; a center above 1100 yields
 * Bottom(hole.top - 128).
 */
private fun pageTipAnchor(hole: Rect?, height: Float, density: Float): BubbleAnchor {
    if (hole == null) {
        // 无聚焦：气泡放在窗口高度 32% 处
        return BubbleAnchor.Top(0.32f * height)
    }
    val cy = hole.center.y
    // 目标位于上部且下方放得下时，气泡放在目标下方 64dp 处；否则放在目标上方 64dp 处
    val flipBelow = cy < 0.55f * height && hole.bottom + 64 * density < height - 280 * density
    return if (flipBelow) BubbleAnchor.Top(hole.bottom + 64 * density)
    else BubbleAnchor.Bottom(hole.top - 64 * density)
}
