package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object AccountSecurityScreenLambda9 {
    @Composable
    operator fun invoke() {
        // Same text as AccountSecurityScreenLambda7, but bold. Keep the two strings in step when
        // editing either.
        Text(
            text = "注销账号",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}
