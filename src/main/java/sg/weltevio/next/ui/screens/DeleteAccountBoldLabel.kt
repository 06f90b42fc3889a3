package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DeleteAccountBoldLabel {
    @Composable
    operator fun invoke() {
        // Same text as DeleteAccountLabel, but bold. Keep the two strings in step when
        // editing either.
        Text(
            text = "注销账号",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}
