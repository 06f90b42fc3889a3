/*
 * Supplies the Dp animation spec for a Boolean Transition: whatever segment is passed, the result
 * is a 240 ms FastOutSlowInEasing tween.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp

private object LitMomentActionSheetSheetTopPadding :
    Function3<Transition.Segment<Boolean>, Composer, Int, FiniteAnimationSpec<Dp>> {
    
        /**
         * changed is read only by traceEventStart, and segment not at all, so the returned spec
         * never varies between calls.
         */
        override fun invoke(segment: Transition.Segment<Boolean>, composer: Composer, changed: Int): FiniteAnimationSpec<Dp> {
            composer.startReplaceGroup(644077985)
        if (isTraceInProgress()) {
            traceEventStart(644077985, changed, -1, "sg.weltevio.next.ui.screens.LitMomentActionSheet.<anonymous> (MomentDetailScreen.kt:1300)")
        }
        val spec = tween<Dp>(durationMillis = 240, easing = FastOutSlowInEasing)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // Closes the group opened at the top of invoke; it has to run before the return on every
        // path.
        composer.endReplaceGroup()
        return spec
        }
    
    }
