package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object YouthModeBackIcon {
    @Composable
    operator fun invoke() {
        // The AutoMirrored variant flips in right-to-left layouts. The description is what
        // accessibility services announce for this icon.
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back")
    }
}
