package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object BlockListConfirmUnblockLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The error colour sets this confirm label apart from the cancel label in
        // BlockListCancelLabel, which has no colour override.
        Text(
            "确认解除",
            color = MaterialTheme.colorScheme.error,
            fontFamily = wqyMicrohei,
        )
    }
}
