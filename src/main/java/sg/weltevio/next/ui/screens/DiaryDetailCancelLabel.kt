package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Cancel label (取消) in the default text colour, set in wqyMicrohei.
 */
internal val diaryDetailCancelLabel: @Composable () -> Unit = {
    Text(
        text = "取消",
        fontFamily = wqyMicrohei
    )
}
