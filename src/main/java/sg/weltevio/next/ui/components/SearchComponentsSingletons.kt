/*
 * Holds search icons and a cancel label as composable lambdas in one object. Each is declared var,
 * so code in the module can swap one out, and every later read sees the new lambda.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object SearchComponentsSingletons {
    internal var searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "")
    }

    internal var searchClearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "清空")
    }

    /**
     * Passing onSurface as an explicit colour overrides the content colour a surrounding container
     * would otherwise give the text.
     */
    internal var searchCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = wqyMicrohei
        )
    }
}
