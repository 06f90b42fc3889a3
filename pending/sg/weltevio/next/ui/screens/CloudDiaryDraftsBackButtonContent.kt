/*
 * Renders a back icon button, drawn at 20 dp, that calls the supplied onBack callback when tapped.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class CloudDiaryDraftsBackButtonContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onBack) { AppIcon("left", 20.dp) }
    }
}
