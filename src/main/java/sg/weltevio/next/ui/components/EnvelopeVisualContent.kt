/*
 * Draws an envelope face in a full-size box. A filled flap occupies the top 38% and folds back as
 * the caller's progress rises, a stroked V crease has its tip where the closed flap's tip sits,
 * and an optional brief is centred in the lower 62%. Progress comes in as a lambda read only
 * inside the layer block, so animating it updates the layer without recomposing.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun EnvelopeVisualContent(
    flapOpenProgress: () -> Float,
    palette: EnvelopePalette,
    showBrief: Boolean,
    brief: String,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Flap: folds back around its bottom edge as the envelope opens.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.38f)
                .align(Alignment.TopCenter)
                .graphicsLayer {
                    // Clamping keeps an overshooting animation from folding the flap past 168
                    // degrees.
                    val progress = flapOpenProgress().coerceIn(0f, 1f)
                    rotationX = -168f * progress
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    // Scaling by density keeps the fold's perspective depth alike on screens of
                    // different pixel density.
                    cameraDistance = 18f * density
                    // At full open the flap is still drawn at 55% opacity.
                    alpha = (1f - progress * 0.45f).coerceIn(0f, 1f)
                },
        ) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val pinchY = h * 0.42f
            // Capping at 9% of the width keeps the rounded tip from swallowing a narrow flap's
            // edges; for example, width 200px at density 2 gives min(32, 18) = 18.
            val radius = minOf(16.dp.toPx(), w * 0.09f)

            val dirX = -cx
            val dirY = pinchY - h
            // This is a unit vector from the tip toward the left corner, and the floor of 1 avoids
            // dividing by zero at zero size; for w=200 and h=100, dir=(-100,-58), len≈115.6 and
            // n≈(-0.87,-0.50).
            val len = sqrt(dirX * dirX + dirY * dirY).coerceAtLeast(1f)
            val nx = dirX / len
            val ny = dirY / len

            drawPath(
                path = Path().apply {
                    moveTo(0f, pinchY)
                    // With the numbers above, the line stops at (84.4, 91.0), and the curve then
                    // rounds through the tip to the mirrored point on the right edge.
                    lineTo(cx + nx * radius, h + ny * radius)
                    quadraticTo(cx, h, cx - nx * radius, h + ny * radius)
                    lineTo(w, pinchY)
                    close()
                },
                color = palette.body,
            )
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Matching the flap canvas's 0.38 height fraction puts the crease tip on the closed
            // flap's tip.
            val pinchY = h * 0.38f
            val bottomY = h * 0.16f
            val cx = w / 2f
            val radius = minOf(16.dp.toPx(), w * 0.09f)

            val dirX = -cx
            val dirY = bottomY - pinchY
            val len = sqrt(dirX * dirX + dirY * dirY).coerceAtLeast(1f)
            val nx = dirX / len
            val ny = dirY / len

            // The path is never closed, so the stroke draws only the two sides of the V and no top
            // edge.
            drawPath(
                path = Path().apply {
                    moveTo(0f, bottomY)
                    lineTo(cx + nx * radius, pinchY + ny * radius)
                    quadraticTo(cx, pinchY, cx - nx * radius, pinchY + ny * radius)
                    lineTo(w, bottomY)
                },
                color = palette.line,
                style = Stroke(width = 1.dp.toPx()),
            )
        }

        if (showBrief) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.62f)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A blank or whitespace-only brief falls back to a fixed text.
                val briefDisplayText = brief.ifBlank { "同频到了新的动态" }
                Text(
                    text = briefDisplayText,
                    color = palette.briefText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = wqyMicrohei,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 16.sp,
                    modifier = Modifier.offset(y = (-6).dp),
                )
            }
        }
    }
}
