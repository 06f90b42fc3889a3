/*
 * Button label that shows the in-progress text while isPrivatizingRejected is true, and recomposes
 * when that state changes because it reads the value.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.PrivatizeButtonLabel(
    isPrivatizingRejected: MutableState<Boolean>
) {
    Text(
        text = if (isPrivatizingRejected.value) "转私密中..." else "转私密",
        fontFamily = wqyMicrohei
    )
}
