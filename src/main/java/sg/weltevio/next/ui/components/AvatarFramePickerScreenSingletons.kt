/*
 * Keeps one composable lambda that draws an outlined removal icon followed by a medium-weight text
 * label, stored in an object so the same instance is reused across compositions.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object AvatarFramePickerScreenSingletons {
    /**
     * The RowScope receiver means it can only be invoked inside a row scope, where the icon and
     * text sit side by side with a 5dp gap; the icon has no content description, leaving the text
     * as the spoken label.
     */
    internal var noFrameLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.RemoveCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )

        Text(
            text = "不佩戴",
            modifier = Modifier.padding(start = 5.dp),
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
        )
    }
}
