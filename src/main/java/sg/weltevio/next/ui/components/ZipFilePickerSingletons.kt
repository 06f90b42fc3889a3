/*
 * Holds the ZIP picker's fixed texts, close icon and bottom spacing as composable lambdas. Two
 * take a LazyItemScope receiver so they can go straight in as lazy-list item content, and one
 * takes RowScope for a Row-scoped slot. Each is var, so reassigning one changes what every later
 * caller draws.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ZipFilePickerSingletons {
    internal var zipPickerTitle: @Composable () -> Unit = {
        Text(
            text = "选择 ZIP 文件",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
    }

    internal var zipPickerCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭")
    }

    /**
     * The colour is built inside the lambda because MaterialTheme.colorScheme can only be read
     * during composition. Here it is onSurface at 60% alpha, with 12 sp text and an 18 sp line
     * height.
     */
    internal var zipPickerHintItem: @Composable LazyItemScope.() -> Unit = {
        val color = MaterialTheme.colorScheme.onSurface.copy(
            alpha = 0.6f
        )
        Text(
            text = "只显示设备上找到的 ZIP 文件。如果没看到可话导出包，可以点右上角“选择 ZIP”。",
            modifier = Modifier.padding(bottom = 2.dp),
            color = color,
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
            lineHeight = 18.sp
        )
    }

    /**
     * The Spacer has no size of its own. navigationBarsPadding gives it the height of the
     * navigation-bar inset, so the list's last item clears that bar.
     */
    internal var zipPickerNavBarSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier.navigationBarsPadding()
        )
    }

    internal var pickZipDirectlyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "直接选择 ZIP 文件",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
    }
}
