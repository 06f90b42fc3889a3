/*
 * Shows a dismissible hint bubble with an animated, hand-drawn arrow, and places that bubble next
 * to a target rectangle given in screen coordinates. AnchoredFirstRunHint turns the target bounds
 * into its own root coordinates, checks the room above and below against the system bars, then
 * offsets a FirstRunHint there. FirstRunHint puts HintArrow before or after the bubble surface.
 * The bubble reports its laid-out height back into measuredHeight, so the placement is recomputed
 * with the real height after the first layout.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Help bubble with a dismiss button and a hand-drawn arrow above it, or below it when [flipArrow] is set.
 */
@Composable
fun FirstRunHint(
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    flipArrow: Boolean = true,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When not flipped, the arrow sits above the bubble and points up, toward a target above
        // it; the anchored caller uses this case when the bubble goes below the target.
        if (!flipArrow) {
            HintArrow(pointingUp = true)
        }
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets long text shrink to leave room for the 48dp button
                // without stretching short text to the full row; end padding is zero because the
                // button's own size gives the gap.
                Text(
                    text = text,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(start = 16.dp, top = 11.dp, end = 0.dp, bottom = 11.dp),
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    fontFamily = wqyMicrohei,
                )
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "Dismiss hint",
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        if (flipArrow) {
            HintArrow(pointingUp = false)
        }
    }
}

@Composable
private fun HintArrow(pointingUp: Boolean) {
    // The remembered Animatable and the LaunchedEffect(Unit) key make the stroke draw in once,
    // each time the arrow enters composition, over 850 ms.
    val progress = remember { Animatable(0f) }
    val ink = MaterialTheme.colorScheme.primary
    LaunchedEffect(Unit) {
        progress.animateTo(1f, animationSpec = tween(850))
    }
    // progress.value is read only inside the draw lambda, so each animation frame only redraws and
    // does not recompose.
    Canvas(modifier = Modifier.size(76.dp, 48.dp)) {
        // Vertical position as a fraction of the height, mirrored when the arrow points up.
        fun y(fraction: Float) = if (pointingUp) {
            size.height * (1f - fraction)
        } else {
            size.height * fraction
        }
        val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
        // Three cubic curves make a small loop, and the last curve ends at (0.50, 0.92), which is
        // the tip that the arrowhead strokes later meet.
        val path = Path().apply {
            moveTo(size.width * 0.29f, y(0.08f))
            cubicTo(
                size.width * 0.83f, y(0.02f),
                size.width * 0.89f, y(0.59f),
                size.width * 0.50f, y(0.53f),
            )
            cubicTo(
                size.width * 0.14f, y(0.48f),
                size.width * 0.35f, y(0.17f),
                size.width * 0.51f, y(0.43f),
            )
            cubicTo(
                size.width * 0.60f, y(0.58f),
                size.width * 0.52f, y(0.76f),
                size.width * 0.50f, y(0.92f),
            )
        }
        val measure = PathMeasure().apply { setPath(path, forceClosed = false) }
        val partial = Path()
        // The segment is cut by arc length, not by parameter, so at progress 0.5 exactly the first
        // half of the curve's length is visible.
        measure.getSegment(0f, measure.length * progress.value, partial, true)
        drawPath(partial, color = ink, style = stroke)
        // The head appears only in the last 8% of the animation, once the stroke has nearly
        // reached the tip; the two barbs start 5dp left and 6dp right of it at slightly different
        // heights, which gives the hand-drawn look.
        if (progress.value > 0.92f) {
            val tip = Offset(size.width * 0.50f, y(0.92f))
            drawLine(ink, Offset(tip.x - 5.dp.toPx(), y(0.78f)), tip, stroke.width, StrokeCap.Round)
            drawLine(ink, Offset(tip.x + 6.dp.toPx(), y(0.81f)), tip, stroke.width, StrokeCap.Round)
        }
    }
}

/**
 * Places a [FirstRunHint] above or below [targetBounds] (screen coordinates), keeping it clear of the
 * status and navigation bars and of [bottomBoundary]; shows nothing when it does not fit.
 */
@Composable
fun AnchoredFirstRunHint(
    targetBounds: Rect,
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    preferBelow: Boolean = false,
    bottomBoundary: Float? = null,
) {
    val density = LocalDensity.current
    var rootOrigin by remember { mutableStateOf(Offset.Zero) }
    // The 96dp value is only a starting guess for the bubble height; it is reset when the font
    // scale or the text changes, because both change the real height.
    var measuredHeight by remember(density.fontScale, text) {
        mutableIntStateOf(with(density) { 96.dp.roundToPx() })
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { rootOrigin = it.positionOnScreen() },
    ) {
        // Caps the width at 280dp and otherwise leaves 16dp on each side; for example, maxWidth
        // 300dp gives 268dp.
        val bubbleWidth = minOf(280.dp, maxWidth - 32.dp)
        val bubbleWidthPx = with(density) { bubbleWidth.toPx() }
        val edgePx = with(density) { 16.dp.toPx() }
        val gapPx = with(density) { 4.dp.toPx() }
        // targetBounds is in screen space, so the root's screen origin is subtracted to get
        // coordinates this box can offset by.
        val targetTopInRoot = targetBounds.top - rootOrigin.y
        val targetBottomInRoot = targetBounds.bottom - rootOrigin.y
        val safeTop = WindowInsets.statusBars.getTop(density) + edgePx
        // The lower limit is the container height minus the navigation bar and a fixed 72dp, or
        // bottomBoundary converted to root coordinates, whichever is smaller.
        val safeBottom = minOf(
            constraints.maxHeight -
                WindowInsets.navigationBars.getBottom(density) -
                with(density) { 72.dp.toPx() },
            bottomBoundary?.let { it - rootOrigin.y } ?: Float.POSITIVE_INFINITY,
        )
        val fitsAbove = targetTopInRoot - measuredHeight - gapPx >= safeTop
        val fitsBelow = targetBottomInRoot + gapPx + measuredHeight <= safeBottom
        // Below wins only when preferred and it fits. Otherwise the bubble goes above if it fits
        // there, and else falls to below; for example, a target top of 500px, a height of 200px
        // and a gap of 4px fits above when safeTop is 296px or less.
        val placeBelow = preferBelow && fitsBelow
        val placeAbove = fitsAbove && !placeBelow
        // Nothing is drawn when the target lies wholly outside the safe band, when neither side
        // fits, or when below was preferred but does not fit.
        if (targetBottomInRoot <= safeTop ||
            targetTopInRoot >= safeBottom ||
            (!fitsAbove && !fitsBelow) ||
            (preferBelow && !fitsBelow)
        ) {
            return@BoxWithConstraints
        }

        // Raised to at least edgePx so that coerceIn below never gets a minimum larger than its
        // maximum, which would throw.
        val maxLeft = (constraints.maxWidth - bubbleWidthPx - edgePx).coerceAtLeast(edgePx)
        val targetCenter = targetBounds.center.x - rootOrigin.x
        // Centres the bubble on the target and then clamps it; a target centre at 100px with a
        // 560px bubble gives -180px, which is clamped to edgePx.
        val left = (targetCenter - bubbleWidthPx / 2f).coerceIn(edgePx, maxLeft)
        val top = if (placeAbove) {
            (targetTopInRoot - measuredHeight - gapPx)
        } else {
            targetBottomInRoot + gapPx
        }

        // Writing the real height here triggers recomposition, so a bubble placed above is moved
        // up to its true height after the first layout.
        FirstRunHint(
            text = text,
            onDismiss = onDismiss,
            flipArrow = placeAbove,
            modifier = Modifier
                .width(bubbleWidth)
                .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .onGloballyPositioned { measuredHeight = it.size.height },
        )
    }
}
