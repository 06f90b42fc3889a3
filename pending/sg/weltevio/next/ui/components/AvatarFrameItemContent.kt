/*
 * Draws one cell of the avatar-frame grid. For an index it casts items[index] to AvatarFrameStyle,
 * checks whether its id matches the shared selected-frame state, and hands the user, frame,
 * selection and dark flag to AvatarFrameTile. The click handler it builds writes the frame id back
 * into that same state, which changes each cell's selected flag on the next composition.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.domain.model.User

private class AvatarFrameItemContent(private val items: List<*>, private val user: User, private val isDark: Boolean, private val selectedFrameId: MutableState<String?>) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var changed = changed
        // If the caller left the scope bits unset, they are filled in from composer.changed: 4
        // when the scope differs, 2 when it is the same.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same for index: 32 when it changed, 16 when it did not.
        if ((changed and 48) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // The cell is skipped only when scope and index are both marked unchanged and the 128 bit
        // is set with bit 1 clear.
        if ((changed and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(699646206, changed, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
        }
        // The cast throws for any element that is not an AvatarFrameStyle, and index must lie
        // within items.
        val frame = items[index] as AvatarFrameStyle
        composer.startReplaceGroup(1343886071)
        sourceInformation(composer, "C*271@10450L30,266@10238L261:AvatarFramePickerScreen.kt#2daugl")
        val selected = selectedFrameId.value == frame.id
        val user = user
        val dark = isDark
        composer.startReplaceGroup(597547045)
        sourceInformation(composer, "CC(remember):AvatarFramePickerScreen.kt#9igjgp")
        // The click lambda is rebuilt only when the state object or the frame changes.
        // Recompositions that only change the selected value keep the same onClick.
        val invalid = composer.changed(selectedFrameId) or composer.changed(frame)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Empty) {
            remembered = { selectedFrameId.value = frame.id }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        AvatarFrameTile(user, frame, selected, dark, onClick, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
