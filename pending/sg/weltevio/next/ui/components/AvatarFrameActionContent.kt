/*
 * Renders the inside of the avatar-frame action button as a composable lambda that takes a
 * RowScope, a Composer and a change mask. The constructor captures the saving flag, the user, the
 * selection-changed flag, the accent flag and the shared selected-frame state. invoke checks them
 * in a fixed priority: saving comes before the locked case, and the locked case comes before the
 * plain label.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.theme.wqyMicrohei

// Button content: a spinner while saving, a lock with a badge for frames the user can't use, otherwise the action label.
private class AvatarFrameActionContent(private val isSaving: Boolean, private val user: User, private val accentUsesLightContent: Boolean, private val selectionChanged: Boolean, private val selectedFrameId: MutableState<String?>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:AvatarFramePickerScreen.kt#2daugl")
        // The whole group is skipped only when bit 16 of the mask is set, bit 1 is clear and the
        // composer is skipping, so the earlier output stays on screen. The rowScope argument is
        // never read.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace start and end sit behind the same isTraceInProgress check, so they always pair up.
        // The early return above leaves before any start is recorded.
        if (isTraceInProgress()) {
            traceEventStart(496580928, changed, -1, "sg.weltevio.next.ui.components.AvatarFramePickerScreen.<anonymous>.<anonymous>.<anonymous> (AvatarFramePickerScreen.kt:314)")
        }
        if (isSaving) {
            // Each branch opens a replace group with its own key. Switching between spinner, lock
            // and label therefore replaces the previous branch's content instead of reusing its
            // slots.
            composer.startReplaceGroup(350345048)
            sourceInformation(composer, "317@12417L11,315@12287L218")
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp, trackColor = 0L, strokeCap = 0, composer, 390, 24)
            composer.endReplaceGroup()
        } else {
            // The lock needs a non-null selection. A user without avatar-frame access whose
            // selection is null falls through to the label branch, so the removal label shows
            // instead.
            if (!user.canUseAvatarFrames && selectedFrameId.value != null) {
                composer.startReplaceGroup(350678732)
                sourceInformation(composer, "325@12825L11,321@12608L261,333@13207L11,327@12890L428")
                Icon(imageVector = Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onPrimary, composer, 432, 0)
                val modifier = Modifier.padding(start = 8.dp)
                val fontSize = 14.sp
                val fontWeight = FontWeight.Bold
                // accentUsesLightContent is used only here, passed through to ProBadgeText, while
                // the text colour follows onPrimary like the lock icon.
                ProBadgeText("\u5f00\u901a\u5e74\u8d39\u89e3\u9501\u5934\u50cf\u6846", modifier, MaterialTheme.colorScheme.onPrimary, fontSize, fontWeight, wqyMicrohei, 0L, null, 0L, 0, false, 0, null, accentUsesLightContent, null, composer, 27702, 0, 24512)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(351419942)
                sourceInformation(composer, "337@13364L428")
                // The label has three cases. An unchanged, non-null selection gives the first. A
                // null selection gives the second, whatever selectionChanged is. A changed,
                // non-null selection gives the third. For example, reselecting the frame already
                // worn gives selectionChanged false and a non-null id, which picks the first.
                Text(if (!selectionChanged && selectedFrameId.value != null) "\u5df2\u4f69\u6234" else if (selectedFrameId.value == null) "\u5378\u4e0b\u5934\u50cf\u6846" else "\u4f69\u6234\u6b64\u5934\u50cf\u6846", null, 0L, 16.sp, null, FontWeight.Bold, wqyMicrohei, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 130966)
                composer.endReplaceGroup()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
