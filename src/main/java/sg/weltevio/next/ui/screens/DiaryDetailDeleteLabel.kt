/*
 * Label text for a delete action, drawn in the theme's error colour and the wqyMicrohei font
 * family.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val diaryDetailDeleteLabel: @Composable () -> Unit = {
    val wqyMicrohei2 = wqyMicrohei
    Text(
        text = "删除",
        color = MaterialTheme.colorScheme.error,
        fontFamily = wqyMicrohei2
    )
}
