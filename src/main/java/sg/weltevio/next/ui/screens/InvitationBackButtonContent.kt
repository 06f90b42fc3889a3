package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class InvitationBackButtonContent(
    private val onNavigateBack: () -> Unit,
    private val palette: XhsPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click runs onNavigateBack exactly as given, with no wrapper around it.
        IconButton(
            onClick = onNavigateBack,
            content = InvitationBackButtonIcon(palette),
        )
    }
}
