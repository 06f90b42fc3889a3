package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object YouthModeTopBarTitle {
    @Composable
    operator fun invoke() {
        // This fontWeight takes precedence over the weight in titleMedium, and the rest of that
        // style still applies.
        Text(text = "\u9752\u5C11\u5E74\u6A21\u5F0F", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei,
            style = MaterialTheme.typography.titleMedium)
    }
}
