package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object YouthModeVerifyDialogTitle {
    @Composable
    operator fun invoke() {
        // Colour and typography come from the current MaterialTheme. The explicit fontWeight
        // overrides the weight in titleMedium.
        Text(text = "\u9A8C\u8BC1\u8EAB\u4EFD\u4EE5\u5173\u95ED\u9752\u5C11\u5E74\u6A21\u5F0F",
            fontFamily=wqyMicrohei, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}
