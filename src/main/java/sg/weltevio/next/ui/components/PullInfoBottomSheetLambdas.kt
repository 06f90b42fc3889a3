/*
 * Holds the "我知道了" acknowledge label for a bottom sheet button; its RowScope type fits a button
 * content slot.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The text is drawn in the surface color.
 */
private val acknowledgeButtonLabel: @Composable (RowScope) -> Unit = {
    Text(text = "我知道了", fontFamily = wqyMicrohei, color = MaterialTheme.colorScheme.surface)
}
