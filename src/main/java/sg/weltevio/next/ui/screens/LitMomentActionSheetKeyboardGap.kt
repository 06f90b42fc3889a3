/*
 * Gives a Dp animation spec for a transition over a Boolean state: every call returns a 240 ms
 * tween with FastOutSlowInEasing. It takes the shape of a Function3 of segment, Composer and
 * changed flags, so it can be passed where Compose asks for a spec that is built inside
 * composition.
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

private object LitMomentActionSheetKeyboardGap :
    Function3<Transition.Segment<Boolean>, Composer, Int, FiniteAnimationSpec<Dp>> {
    
        override fun invoke(segment: Transition.Segment<Boolean>, composer: Composer, changed: Int): FiniteAnimationSpec<Dp> {
            // Must be matched by endReplaceGroup before the return, or the composer's groups fall
            // out of balance.
            composer.startReplaceGroup(-1755914283)
        if (isTraceInProgress()) {
            traceEventStart(-1755914283, changed, -1, "sg.weltevio.next.ui.screens.LitMomentActionSheet.<anonymous> (MomentDetailScreen.kt:1312)")
        }
        val spec = tween<Dp>(durationMillis = 240, easing = FastOutSlowInEasing)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return spec
        }
    
    }
