/*
 * Visibility label text in wqyMicrohei, with its colour taken from the surrounding content colour.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val diaryDetailVisibilityLabel: @Composable () -> Unit = {
    Text(
        text = "可见性",
        fontFamily = wqyMicrohei
    )
}
