/*
 * Holds the submit and cancel button labels for a report or block dialog, each a RowScope
 * composable lambda in wqyMicrohei.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The primary color marks submitting as the main action.
 */
private val submitButtonLabel: @Composable (RowScope) -> Unit = {
    Text(text = "提交", fontFamily = wqyMicrohei, color = MaterialTheme.colorScheme.primary)
}

/**
 * The muted onSurfaceVariant color sets cancel apart from submit.
 */
private val cancelButtonLabel: @Composable (RowScope) -> Unit = {
    Text(text = "取消", fontFamily = wqyMicrohei, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
