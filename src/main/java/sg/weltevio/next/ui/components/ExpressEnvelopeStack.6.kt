package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import sg.weltevio.next.R
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun ExpressEnvelopeStack(
    count: Int,
    modifier: Modifier = Modifier,
    poofProgressOverride: Float? = null,
) {
    val poof = remember { Animatable(0f) }
    // The key is a Boolean, so a count change from 3 to 4 keeps it true and does not replay the
    // burst. Only a change from zero to positive, or clearing the override, starts it again.
    val shouldPlayPoof = remember(count, poofProgressOverride) { count > 0 && poofProgressOverride == null }
    // A non-null override pins the burst to that frame and bypasses the animation entirely.
    val poofProgress = poofProgressOverride ?: poof.value

    LaunchedEffect(shouldPlayPoof) {
        if (shouldPlayPoof) {
            // Resets to 0 first so a replay starts from the beginning instead of staying at the 1f
            // left by the previous run.
            poof.snapTo(0f)
            poof.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 560),
            )
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (count <= 0) {
            Image(
                painter = painterResource(R.drawable.ic_envelope_new2_2),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Children of the Box draw in order, so the burst sits above the empty-state image and
        // beneath the envelope stack.
        WhitePoofBurst(
            progress = poofProgress,
            modifier = Modifier.matchParentSize(),
        )
        if (count > 0) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The cards are drawn back to front. The last one, at full scale and no rotation,
                // is the front card.
                EnvelopeCard(
                    resId = R.drawable.ic_envelope_new2_2,
                    scale = 0.76f,
                    moveX = (-4).dp,
                    moveY = 8.dp,
                    rotate = -8f,
                )
                EnvelopeCard(
                    resId = R.drawable.ic_envelope_new2_2,
                    scale = 0.88f,
                    moveX = 0.dp,
                    moveY = 2.dp,
                    rotate = 7f,
                )
                EnvelopeCard(
                    resId = R.drawable.ic_envelope_new2_2,
                    scale = 1.0f,
                    moveX = 8.dp,
                    moveY = (-3).dp,
                    rotate = 0f,
                )
                // The offset pushes the badge past the top-right corner so it overhangs the stack.
                CountBadge(
                    count = count,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 18.dp, y = (-16).dp),
                )
            }
        }
    }
}

@Composable
private fun WhitePoofBurst(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    val p = progress.coerceIn(0f, 1f)
    Canvas(modifier = modifier) {
        // At progress 0 nothing is drawn, so the resting state shows no particles.
        if (p <= 0f) return@Canvas

        val center = Offset(size.width / 2f, size.height / 2f)
        val minSide = min(size.width, size.height)

        val baseRadius = minSide * 0.18f
        val maxRadius = minSide * 0.58f
        // 柔白色系粒子
        val colors = listOf(
            Color.White.copy(alpha = 0.92f),
            Color(0xFFFFF7FA).copy(alpha = 0.82f),
            Color(0xFFEFEAF1).copy(alpha = 0.72f),
            Color(0xFFDCD6DE).copy(alpha = 0.62f),
        )

        val count = 22
        repeat(count) { i ->
            val angle = ((i / count.toFloat()) * 2f * PI.toFloat()) + (i % 5) * 0.11f
            // Every third particle travels less. For i=0 at p=1, spread is 0.18 + 0.58·0.78·0.72 ≈
            // 0.51 of the shorter side.
            val spread = baseRadius + maxRadius * p * (0.78f + (i % 6) * 0.055f) * (if (i % 3 == 0) 0.72f else 1f)
            // A negative y moves the particle upward, by at most 10dp when i%4 is 3.
            val rise = -10.dp.toPx() * p * (i % 4) / 3f
            val x = center.x + cos(angle) * spread
            val y = center.y + sin(angle) * spread + rise
            val alpha = (1f - p).coerceIn(0f, 1f)
            // The base size runs from 5.5dp to 13.9dp and grows by ×0.82 to ×1.54 as p goes from 0
            // to 1.
            val radius = (5.5.dp.toPx() + (i % 5) * 2.1.dp.toPx()) * (0.82f + 0.72f * p)
            val color = colors[i % colors.size]
            drawCircle(
                color = color.copy(alpha = alpha * color.alpha),
                radius = radius,
                center = Offset(x, y),
            )
        }

        // 中心高光：更像一团柔白膨胀，而不是色块
        drawCircle(
            color = Color.White.copy(alpha = (1f - p * 1.35f).coerceIn(0f, 1f) * 0.50f),
            radius = minSide * (0.20f + 0.28f * p),
            center = center,
        )
    }
}

/**
 * The 0.42 factor moves 42% of the way from white toward the primary color.
 */
private fun softBadgeBackground(primary: Color): Color =
    lerp(Color.White, primary, 0.42f)

private fun softBadgeAccent(primary: Color): Color =
    lerp(Color.White, primary, 0.58f)

@Composable
internal fun EnvelopeStackNotice(
    text: String,
    modifier: Modifier = Modifier,
) {
    val noticeColor = Color(0xFFE6E6E6).copy(alpha = 0.38f)
    Box(
        modifier = modifier
            .background(
                color = noticeColor,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}

@Composable
private fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier
) {
    val accent = appThemeFill()
    Box(
        modifier = modifier
            .size(26.dp)
            .background(accent.fill, CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.92f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = count.toString(),
            color = accent.onFill,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
        )
    }
}
