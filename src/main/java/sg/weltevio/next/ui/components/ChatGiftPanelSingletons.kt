/*
 * Keeps two composable lambdas, a small rounded bar and a retry label, as object properties so
 * each instance is built once; they draw in the GiftSheetHandle and GiftSheetInk colours.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ChatGiftPanelSingletons {
    internal var sheetHandle: @Composable () -> Unit = @Composable {
        // Padding comes before size, so the layout takes 36dp by 18dp (4dp bar plus 10dp top and
        // 4dp bottom), while the background fills only the inner 36dp by 4dp bar with 2dp corners.
        Box(
            Modifier.padding(top = 10.dp, bottom = 4.dp).width(36.dp).height(4.dp).background(
                    color = GiftSheetHandle,
                    shape = RoundedCornerShape(2.dp),
                )
        )
    }

    /**
     * Needs a RowScope receiver, so it can only be called from a row-scoped content slot.
     */
    internal var retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "重试",
            color = GiftSheetInk,
            fontFamily = wqyMicrohei,
        )
    }
}
