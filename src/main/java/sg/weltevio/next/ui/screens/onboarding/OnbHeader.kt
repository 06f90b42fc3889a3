/*
 * Draws the onboarding header: a whale avatar, the guide's name, and a status line that reads as
 * typing while the model types. When the model exposes a progress value, a step counter with
 * label, an optional detail and an animated bar appear under the header. The bar counts the
 * current step as half filled until its done flag is set.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 顶栏：小鲸鱼的名字和输入状态，下方是吸顶进度条（有进度时）。 */
@Composable
internal fun OnbHeader(model: OnboardingChatModel, colors: OnbColors) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                OnbText("🐳", 20, colors.ink)
            }
            Spacer(Modifier.width(10.dp))
            // The weight lets the name column take the width left after the avatar and spacer.
            Column(Modifier.weight(1f)) {
                OnbText("小鲸鱼", 16, colors.ink, weight = FontWeight.SemiBold)
                // The status follows model.typing on each recomposition.
                OnbText(if (model.typing) "正在输入…" else "向导", 12, colors.muted)
            }
        }
        // With no progress the whole counter-and-bar section is left out.
        model.progress?.let { OnbProgress(it, colors) }
    }
}

/** Step [index] of [OnboardingChatModel.STEP_COUNT]: a step counts as full once it is done. */
@Composable
private fun OnbProgress(progress: OnboardingChatModel.Progress, colors: OnbColors) {
    // If STEP_COUNT were 5, index 3 not yet done gives (3 - 0.5) / 5 = 0.5, and once done gives 3
    // / 5 = 0.6.
    val target = (progress.index - if (progress.done) 0f else 0.5f) / OnboardingChatModel.STEP_COUNT
    // The clamp keeps the target within 0..1 when index is 0 or above STEP_COUNT, and the spring
    // eases the bar between targets.
    val fraction by animateFloatAsState(target.coerceIn(0f, 1f), onbSpring(0.6, 0.85), label = "onbProgress")
    Column(Modifier.padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OnbText(
                "${progress.index}/${OnboardingChatModel.STEP_COUNT} · ${progress.label}",
                12,
                colors.ink,
                weight = FontWeight.Medium,
            )
            // The optional detail follows the label after an 8dp gap.
            progress.detail?.let {
                Spacer(Modifier.width(8.dp))
                OnbText(it, 12, colors.muted)
            }
        }
        // A 4dp track in the hairline colour; the filled part is drawn inside it.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.hairline),
        ) {
            // Fills the animated fraction of the track's width from the left.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(colors.accent),
            )
        }
    }
}
