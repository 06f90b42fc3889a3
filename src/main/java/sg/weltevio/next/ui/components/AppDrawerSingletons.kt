/*
 * Holds reusable composable pieces (a back arrow, an info icon, and background and cancel labels)
 * as lambdas in one object, so each is built once and callers share the same instance. The
 * properties are plain vars, not snapshot state, so assigning a new lambda is not tracked by
 * Compose and only appears when a caller next composes it.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object AppDrawerSingletons {
    /**
     * The tint is read from MaterialTheme when composed, so it follows the current colour scheme;
     * this arrow is 20dp, while the info icon is 16dp.
     */
    internal var backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    internal var infoIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = "Info",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    internal var changeBackgroundLabel: @Composable () -> Unit = @Composable {
        Text(text = "修改背景", fontFamily = wqyMicrohei)
    }

    /**
     * Unlike the other labels here, this text takes the theme's error colour.
     */
    internal var deleteBackgroundLabel: @Composable () -> Unit = @Composable {
        Text(
            text = "删除背景",
            color = MaterialTheme.colorScheme.error,
            fontFamily = wqyMicrohei,
        )
    }

    internal var cancelLabel: @Composable () -> Unit = @Composable {
        Text(text = "取消", fontFamily = wqyMicrohei)
    }

    /**
     * Renders the same text and font as cancelLabel but is a separate lambda instance, so the two
     * are not equal by reference.
     */
    internal var cancelLabelCopy: @Composable () -> Unit = @Composable {
        Text(text = "取消", fontFamily = wqyMicrohei)
    }
}
