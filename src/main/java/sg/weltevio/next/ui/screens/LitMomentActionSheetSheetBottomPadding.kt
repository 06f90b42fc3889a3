/*
 * Builds the Dp animation spec for one property of a Boolean-driven Transition, returning the same
 * 240 ms FastOutSlowInEasing tween for every segment.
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

private object LitMomentActionSheetSheetBottomPadding :
    Function3<Transition.Segment<Boolean>, Composer, Int, FiniteAnimationSpec<Dp>> {
    
        override fun invoke(segment: Transition.Segment<Boolean>, composer: Composer, changed: Int): FiniteAnimationSpec<Dp> {
            composer.startReplaceGroup(-941016329)
        // Tracing runs only while a trace is being recorded; the start and end calls are guarded
        // by the same check so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(-941016329, changed, -1, "sg.weltevio.next.ui.screens.LitMomentActionSheet.<anonymous> (MomentDetailScreen.kt:1306)")
        }
        // The segment is ignored, so showing and hiding animate over the same 240 ms.
        val spec = tween<Dp>(durationMillis = 240, easing = FastOutSlowInEasing)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return spec
        }
    
    }
