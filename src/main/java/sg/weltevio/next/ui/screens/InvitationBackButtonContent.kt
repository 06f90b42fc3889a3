/*
 * Draws a back arrow button that runs the caller's onNavigateBack callback when clicked. The
 * button's content lambda builds an InvitationBackButtonIcon, which tints the arrow with the
 * palette's ink color.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class InvitationBackButtonContent(
    private val onNavigateBack: () -> Unit,
    private val palette: XhsPalette,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack,
            content = { InvitationBackButtonIcon(palette)() },
        )
    }
}

internal class InvitationBackButtonIcon(
    private val palette: XhsPalette,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = palette.ink,
        )
    }
}
