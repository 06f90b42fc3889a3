/*
 * Keeps the close-icon composable for the first-run hint as one object property, so each
 * composition reuses the same lambda.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons

/**
 * Shared composable lambdas used by FirstRunHint.
 */
internal object FirstRunHintSingletons {

    /**
     * Draws AppIcons.Close at 15 dp in onSurfaceVariant, with a content description that
     * accessibility services read out.
     */
    internal val firstRunHintCloseIcon: @Composable () -> Unit = {
        AppIcon(
            imageVector = AppIcons.Close,
            contentDescription = "关闭提示",
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
