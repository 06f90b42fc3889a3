/*
 * Passes the edit text 编辑, two spaces and PRO to ProBadgeText, in onSurface color and wqyMicrohei.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardEditProLabel {
    @Composable
    fun invoke() {
        ProBadgeText("编辑  PRO", color = MaterialTheme.colorScheme.onSurface, fontFamily = wqyMicrohei)
    }
}
