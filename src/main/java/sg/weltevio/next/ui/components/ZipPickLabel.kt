/*
 * Shows the "选择 ZIP" label in the caller's primary color with the wqyMicrohei font; as a RowScope
 * extension it can only be placed in row content, such as a button's.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.ZipPickLabel(primary: Color) {
    Text(
        text = "选择 ZIP",
        color = primary,
        fontFamily = wqyMicrohei
    )
}
