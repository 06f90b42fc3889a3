package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 删除
 */
@Composable
internal fun RowScope.DeleteLabel() = Text(
    "删除",
    color = MaterialTheme.colorScheme.error,
    fontFamily = wqyMicrohei
)
