/*
 * Turns the keyboard's bottom inset into a Dp value that follows each change through a non-bouncy,
 * medium-low-stiffness spring instead of jumping, and never returns less than zero.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun rememberAnimatedImeHeight(): State<Dp> {
    // The density converts the inset, which WindowInsets reports in pixels, to Dp; the inset is
    // re-read on each recomposition, so a new value restarts the spring toward it.
    val density = LocalDensity.current
    
    // 捕获底层原始的系统 IME Insets 值
    val targetImeHeight = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    
    // 让外部 UI 和 Animation 始终拿到平滑的值
    val animatedImeHeight by animateDpAsState(
        targetValue = targetImeHeight,
        // 使用一种非常丝滑的 Spring 动画跟随键盘的平移
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMediumLow
        ),
        label = "imeHeightAnimation"
    )
    
    // 保证返回的高度不为负
    return remember(animatedImeHeight) { derivedStateOf { maxOf(0.dp, animatedImeHeight) } }
}
