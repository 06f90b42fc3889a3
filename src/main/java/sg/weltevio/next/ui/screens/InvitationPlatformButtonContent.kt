/*
 * Draws the inside of one platform button: the platform's label in HandFont, a 4 dp gap, then a 12
 * dp open-in-new icon. The caller passes the Button's RowScope, and the three children sit side by
 * side in that row.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class InvitationPlatformButtonContent(
    private val platform: InvitationPlatform,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(platform.label, fontSize = 14.sp, fontFamily = HandFont)
        Spacer(Modifier.width(4.dp))
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
        )
    }
}
