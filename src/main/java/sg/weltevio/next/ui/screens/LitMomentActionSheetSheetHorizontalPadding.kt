/*
 * Returns a 240 ms tween with FastOutSlowInEasing as the Dp animation spec for a Transition keyed
 * on a Boolean.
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

/**
 * A singleton Function3, so one shared instance serves every composition that asks for this spec;
 * it holds no state of its own.
 */
private object LitMomentActionSheetSheetHorizontalPadding :
    Function3<Transition.Segment<Boolean>, Composer, Int, FiniteAnimationSpec<Dp>> {
    
        override fun invoke(segment: Transition.Segment<Boolean>, composer: Composer, changed: Int): FiniteAnimationSpec<Dp> {
            composer.startReplaceGroup(135192606)
        if (isTraceInProgress()) {
            traceEventStart(135192606, changed, -1, "sg.weltevio.next.ui.screens.LitMomentActionSheet.<anonymous> (MomentDetailScreen.kt:1294)")
        }
        // Segment direction is not checked: false to true and true to false both run 240 ms, quick
        // at the start and easing into the end.
        val spec = tween<Dp>(durationMillis = 240, easing = FastOutSlowInEasing)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return spec
        }
    
    }
