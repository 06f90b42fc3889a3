/*
 * Shows the Visibility text 可见性 in wqyMicrohei and sets no color of its own.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardVisibilityLabel {
    @Composable
    fun invoke() {
        Text("可见性", fontFamily = wqyMicrohei)
    }
}
