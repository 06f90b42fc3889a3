/*
 * Renders the "取消" (cancel) label as muted onSurfaceVariant text in the wqyMicrohei font, and also
 * exposes it as a RowScope lambda value for content-slot parameters.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.CancelButtonLabel() {
    Text(
        text = "取消",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = wqyMicrohei,
    )
}

/** 取消按钮标签 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { CancelButtonLabel() }
