package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the block list top bar.
internal class NavigateBackIcon(
    private val onNavigateBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Clicks go straight to onNavigateBack; the icon itself comes from a shared composable
        // lambda.
        IconButton(
            onClick = onNavigateBack,
            content = BlockListScreenSingletons.backIcon
        )
    }
}
