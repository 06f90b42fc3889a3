/*
 * Lays out the onboarding chat screen as a full-size column: header, a hairline divider, the
 * conversation and the bottom area. The column paints the background colour and a radial accent
 * glow before applying safe-drawing insets, so both extend under the system bars while the content
 * stays inside them. Every section gets the same model and colours, and only the conversation
 * receives bubbleBounds.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun OnboardingChatScreenContent(
    colors: OnbColors,
    accent: Color,
    model: OnboardingChatModel,
    bubbleBounds: MutableMap<Int, Rect>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .drawBehind {
                    // The glow fades from the accent at the top-right corner to transparent; a
                    // 400×800 area gives radius 800 × 0.75 = 600. Dark themes use a stronger
                    // alpha, 0.16 instead of 0.10.
                    drawRect(
                        brush =
                            Brush.radialGradient(
                                colors =
                                    listOf(
                                        accent.copy(alpha = if (colors.dark) 0.16f else 0.10f),
                                        Color.Transparent,
                                    ),
                                center = Offset(size.width, 0f),
                                radius = size.maxDimension * 0.75f,
                            ),
                    )
                }.windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        OnbHeader(model, colors)
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colors.hairline),
        )
        // weight(1f) gives the conversation all the height left after the header, divider and
        // bottom area.
        OnbConversation(model, colors, bubbleBounds, Modifier.weight(1f))
        OnbBottomArea(model, colors)
    }
}
