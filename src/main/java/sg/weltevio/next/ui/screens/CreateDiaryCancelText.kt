/*
 * Renders the fixed cancel label in wqyMicrohei; the RowScope receiver restricts calls to Row
 * content.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.CreateDiaryCancelText() {
    Text("取消", fontFamily = wqyMicrohei)
}
