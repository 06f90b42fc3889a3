/*
 * Adds one outlined button per InvitationPlatform entry, in declaration order, to the caller's
 * FlowRow. Each click calls openPlatform with the stored Context and that platform. Each button's
 * inside is drawn by InvitationPlatformButtonContent, which receives the Button's row scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because FlowRowScope belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class InvitationPlatformsRowContent(
    private val context: Context,
    private val palette: XhsPalette,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        InvitationPlatform.entries.forEach { platform ->
            Button(
                onClick = remember(context, platform) { { openPlatform(context, platform) } },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.paper,
                    contentColor = palette.ink,
                ),
                border = BorderStroke(1.dp, palette.line),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                content = { InvitationPlatformButtonContent(platform)(this) },
            )
        }
    }
}
