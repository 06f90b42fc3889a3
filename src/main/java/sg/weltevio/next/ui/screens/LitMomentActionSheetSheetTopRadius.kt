/*
 * Produces the Dp animation spec for a Boolean-keyed Transition, always a 240 ms tween with
 * FastOutSlowInEasing, wrapped in a replace group and optional trace events as Compose expects of
 * code run with a Composer.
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

private object LitMomentActionSheetSheetTopRadius :
    Function3<Transition.Segment<Boolean>, Composer, Int, FiniteAnimationSpec<Dp>> {
    
        override fun invoke(segment: Transition.Segment<Boolean>, composer: Composer, changed: Int): FiniteAnimationSpec<Dp> {
            composer.startReplaceGroup(1224624792)
        if (isTraceInProgress()) {
            traceEventStart(1224624792, changed, -1, "sg.weltevio.next.ui.screens.LitMomentActionSheet.<anonymous> (MomentDetailScreen.kt:1288)")
        }
        // The radius reaches its target after 240 ms, the same length as the other sheet specs
        // built the same way in this package.
        val spec = tween<Dp>(durationMillis = 240, easing = FastOutSlowInEasing)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return spec
        }
    
    }
