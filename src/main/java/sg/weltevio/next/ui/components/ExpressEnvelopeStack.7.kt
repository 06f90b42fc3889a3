package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import sg.weltevio.next.data.local.ThemeStore

// This part of the file holds two badge composables and a confetti burst animation.
// Used here, declared elsewhere:
// private fun softBadgeBackground(primary: Color): Color
// private fun softBadgeAccent(primary: Color): Color

@Composable
private fun RejectedBadge(modifier: Modifier = Modifier) {
    val primary = ThemeStore.appPrimaryColor.value
    val accent = softBadgeAccent(primary)
    Box(
        modifier = modifier
            .size(26.dp)
            .background(Color.White.copy(alpha = 0.96f), CircleShape)
            .border(2.dp, accent.copy(alpha = 0.85f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.PriorityHigh,
            contentDescription = "未通过同频审核",
            modifier = Modifier.size(15.dp),
            tint = accent
        )
    }
}

@Composable
private fun PublishingBadge(modifier: Modifier = Modifier) {
    val primary = ThemeStore.appPrimaryColor.value
    val accent = softBadgeAccent(primary)
    val transition = rememberInfiniteTransition(label = "publishing_badge_spin")
    // Linear easing with Restart makes one full turn every 1100ms. 360° and 0° are the same angle,
    // so the restart shows no jump.
    val rotation = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "publishing_badge_rotation"
    )
    Box(
        modifier = modifier
            .size(26.dp)
            .background(Color.White.copy(alpha = 0.96f), CircleShape)
            .border(2.dp, accent.copy(alpha = 0.85f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "系统正在寻找同频中",
            modifier = Modifier
                .size(15.dp)
                .graphicsLayer { rotationZ = rotation.value },
            tint = accent
        )
    }
}

@Composable
private fun MiniConfettiBurst(modifier: Modifier = Modifier) {
    val primary = ThemeStore.appPrimaryColor.value
    val badgeBg = softBadgeBackground(primary)
    val accent = softBadgeAccent(primary)
    // remember keeps the Animatable across recompositions so progress is not reset mid-burst.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so the burst plays once per entry into composition. Recomposition does not
    // replay it.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, animationSpec = tween(420, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier.size(58.dp)) {
        val center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f)
        // With ten dots and five colors, index % 5 gives each color to two dots 180° apart.
        val colors = listOf(
            badgeBg,
            Color.White,
            accent,
            Color(0xFFB8E7FF),
            badgeBg.copy(alpha = 0.85f)
        )
        // Fades linearly with progress, from opaque at 0 to invisible at 1. coerceIn keeps alpha
        // within 0..1.
        val alpha = (1f - progress.value).coerceIn(0f, 1f)
        val start = 7.dp.toPx()
        val distance = 22.dp.toPx() * progress.value
        // Ten dots spread evenly around the center, moving outward and fading as progress grows
        repeat(10) { index ->
            val angle = index / 10f * 2f * Math.PI.toFloat()
            // Distance multiplier cycles 0.72, 0.86, 1.00 by index % 3, so rings stagger. At
            // progress 1 the radii are about 22.8dp, 25.9dp and 29dp, and 29dp is half the 58dp
            // canvas.
            val radius = start + distance * (0.72f + (index % 3) * 0.14f)
            val point = androidx.compose.ui.geometry.Offset(
                x = center.x + cos(angle) * radius,
                y = center.y + sin(angle) * radius
            )
            // Dot radius shrinks from 2.3dp at the start to about 1.5dp (65%) at the end.
            drawCircle(
                color = colors[index % colors.size].copy(alpha = alpha),
                radius = 2.3f.dp.toPx() * (1f - progress.value * 0.35f),
                center = point
            )
        }
    }
}
