/*
 * Renders the third step: a cover maker card for the current post, then a screenshot note for the
 * current angle. It only reads postState and angleState, so it redraws whenever step one or step
 * two writes a new value to either state.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.xhs.XhsPost
import sg.weltevio.next.xhs.XhsPostAngle

internal class InvitationStepThreeItem(
    private val palette: XhsPalette,
    private val postState: MutableState<XhsPost>,
    private val angleState: MutableState<XhsPostAngle>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StepHeader(
            number = "3",
            title = "配图这样准备",
            palette = palette,
            modifier = Modifier.padding(top = 28.dp, bottom = 12.dp),
        )
        // The cover comes before the note, with an 18 dp gap between them.
        XhsCoverMakerCard(post = postState.value, palette = palette)
        Spacer(Modifier.height(18.dp))
        ScreenshotNote(angle = angleState.value, palette = palette)
    }
}
