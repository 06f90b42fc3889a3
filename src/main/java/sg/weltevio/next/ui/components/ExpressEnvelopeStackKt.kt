package sg.weltevio.next.ui.components

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore

@Composable
private fun FlatEnvelopeLayer(
    brief: String,
    palette: EnvelopePalette,
    isOpen: Boolean,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // The fixed progress is wrapped in a lambda because EnvelopeVisual reads progress only through
    // one.
    EnvelopeVisual(
        brief = brief,
        palette = palette,
        isOpen = isOpen,
        flapOpenProgress = { progress },
        modifier = modifier,
    )
}

@Composable
fun EnvelopeTransitionVisual(
    brief: String,
    senderColor: Color,
    count: Int,
    flapOpenProgress: () -> Float,
    modifier: Modifier = Modifier,
) {
    val appTheme = ThemeStore.appThemeMode.value
    val isDarkTheme = when (appTheme) {
        AppThemeMode.SYSTEM -> androidx.compose.foundation.isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val basePalette = resolveEnvelopePalette(isDarkTheme, MaterialTheme.colorScheme.primary)
    // Only the body takes the sender colour. Border and flap colours still follow the resolved
    // theme.
    val palette = basePalette.copy(body = senderColor)
    Box(modifier = modifier) {
        EnvelopeVisual(
            brief = brief,
            palette = palette,
            isOpen = true,
            flapOpenProgress = flapOpenProgress,
            modifier = Modifier.matchParentSize(),
        )
        CountBadge(
            count = count,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 8.dp, y = (-8).dp),
        )
    }
}

/**
 * Pure-visual envelope: colored rounded-square body + V flap + letter stripes.
 * No interaction, no badges, no overlays.
 */
@Composable
private fun EnvelopeVisual(
    brief: String,
    palette: EnvelopePalette,
    isOpen: Boolean,
    flapOpenProgress: () -> Float,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 10.dp,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        color = palette.body,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, palette.border),
    ) {
        // flapOpenProgress is invoked inside the draw block, so a state read there should only
        // invalidate drawing, not recompose the envelope.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // 1) Letter strips — slid out from behind the flap when open.
            val open = flapOpenProgress().coerceIn(0f, 1f)
            // When closed the strip alpha would be 0, so the strips are skipped.
            if (open > 0f) {
                val stripH = (h * 0.12f).toFloat()
                val sideInset = w * 0.06f
                val centers = listOf(0.46f, 0.62f, 0.78f)
                val stripAlpha = 0.7f * open
                val startX = -sideInset
                val endX = w + sideInset
                // With w = 100 and open = 0.5, sideInset is 6, startX is -6 and travel is 56, so
                // each 88-wide strip starts at x = 50.
                val travel = (endX - startX) * open
                for (yRatio in centers) {
                    val top = yRatio * h - stripH / 2
                    drawRect(
                        color = Color.White.copy(alpha = stripAlpha),
                        topLeft = Offset(startX + travel, top),
                        size = Size(w - sideInset * 2, stripH),
                        style = Fill,
                    )
                }
            }

            // 2) V flap — painted LAST so it visually covers any letter strip.
            //    Drawn point is DOWN (apex near middle-top, corners near the
            //    top edge).
            //
            //    Open progress lerps the apex from y=0.50 up to y=-0.50.
            //    Two subtle shifts accompany it:
            //      - the inner corners shrink 2% toward center as open grows
            //      - alpha decays from 1.0 → 0 over the first 25% of open
            val flapApexYRatio = 0.50f + (-0.50f - 0.50f) * open
            val flapApexXShrink = 1f - open * 0.02f
            // The flap fades out completely by open = 0.25, when the apex has risen to 0.25h.
            // Beyond that the flap paths are not built or drawn.
            val flapAlpha = (1f - open * 4f).coerceIn(0f, 1f)
            if (flapAlpha > 0f) {
                val cx = w / 2f
                val flapEdgeY = 0f
                val flapApexY = h * flapApexYRatio
                val leftCornerX = w * 0.05f
                val rightCornerX = w * 0.95f
                val innerLeftX = cx + (leftCornerX - cx) * flapApexXShrink
                val innerRightX = cx + (rightCornerX - cx) * flapApexXShrink
                val leftPath = Path().apply {
                    moveTo(leftCornerX, flapEdgeY)
                    lineTo(innerLeftX, flapApexY)
                    lineTo(cx, flapApexY)
                    close()
                }
                val rightPath = Path().apply {
                    moveTo(rightCornerX, flapEdgeY)
                    lineTo(innerRightX, flapApexY)
                    lineTo(cx, flapApexY)
                    close()
                }
                drawPath(leftPath, color = palette.bodyDeep.copy(alpha = flapAlpha), style = Fill)
                drawPath(rightPath, color = palette.bodyDeep.copy(alpha = flapAlpha), style = Fill)
            }
        }
    }
}

// Walks the ContextWrapper chain until it reaches a ComponentActivity.
internal fun Context.findComponentActivity(): ComponentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        // ComponentActivity is itself a ContextWrapper, so it is checked before unwrapping. The
        // loop returns null once it reaches a context that is not a wrapper.
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    return null
}
