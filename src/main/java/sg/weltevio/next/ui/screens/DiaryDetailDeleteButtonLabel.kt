package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Same as the Screen6 delete label, but takes a RowScope receiver for row-scoped slots.
 */
internal val diaryDetailDeleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "删除",
        color = MaterialTheme.colorScheme.error,
        fontFamily = wqyMicrohei
    )
}
