/*
 * Renders the body of the font-apply feedback as a centred stack: a 28 dp status graphic, a status
 * label, and the name of the font being applied. The graphic crossfades between a spinner while
 * stage is APPLYING and a check icon for any other stage. The label reads stage directly rather
 * than the crossfade's currentStage. So the text switches at once while the graphic is still
 * fading over 180 ms.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.AppFontOption

private class FontApplyFeedbackContent(
    private val stage: FontApplyStage,
    private val option: AppFontOption
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 23.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Stage keys this animation, so when it changes the old and new graphic blend over 180
            // ms instead of swapping abruptly.
            Crossfade(
                targetState = stage,
                animationSpec = tween(durationMillis = 180),
                label = "font_apply_state"
            ) { currentStage ->
                if (currentStage == FontApplyStage.APPLYING) {
                    // Same 28 dp size as the check icon, so the column keeps its height when the
                    // crossfade swaps them.
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 3.dp
                    )
                } else {
                    // No content description, since the label below already states the stage.
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            Spacer(modifier = Modifier.height(15.dp))
            Text(
                text = if (stage == FontApplyStage.APPLYING) "正在应用" else "已应用",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Default
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Shows the displayName of the option passed in, in a smaller, muted style under the
            // status label.
            Text(
                text = option.displayName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = FontFamily.Default
            )
        }
    }
}
