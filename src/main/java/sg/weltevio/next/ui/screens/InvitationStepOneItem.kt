/*
 * Renders the first step: a header, a row of angle chips and the hint for the selected angle.
 * Tapping a chip calls an InvitationSwitchAngleReference built from the shared random, angleState
 * and postState. That lets an angle change also replace the post draft that the later steps read
 * from postState.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import sg.weltevio.next.xhs.XhsPost
import sg.weltevio.next.xhs.XhsPostAngle

internal class InvitationStepOneItem(
    private val palette: XhsPalette,
    private val random: Random,
    private val angleState: MutableState<XhsPostAngle>,
    private val postState: MutableState<XhsPost>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StepHeader(
            number = "1",
            title = "挑个角度",
            palette = palette,
            modifier = Modifier.padding(top = 30.dp, bottom = 12.dp),
        )
        val activeAngle = angleState.value
        AngleChips(
            selected = activeAngle,
            palette = palette,
            onSelect = remember(random) { InvitationSwitchAngleReference(random, angleState, postState) },
        )
        Spacer(Modifier.height(8.dp))
        // The hint reads angleState at composition time, so it changes together with the
        // highlighted chip.
        Text(
            text = angleState.value.hint,
            color = palette.inkSoft,
            fontFamily = HandFont,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}
