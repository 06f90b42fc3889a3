package sg.weltevio.next.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import sg.weltevio.next.ui.theme.TextPrimary
import sg.weltevio.next.ui.theme.TextSecondary
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Asks for privacy consent on start. Ads, push and the live connection start only once it is
 * accepted; declining closes the prompt and the app goes on without them.
 */
@Composable
internal fun PrivacyConsentDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Only the two buttons close it: tapping outside or back does nothing.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        confirmButton = {
            TextButton(onClick = onAccept) {
                Text("同意", fontFamily = wqyMicrohei)
            }
        },
        dismissButton = {
            TextButton(onClick = onDecline) {
                Text("不同意", fontFamily = wqyMicrohei)
            }
        },
        title = {
            Text(
                text = "用户协议与隐私政策",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            )
        },
        text = {
            Text(
                text = "欢迎！使用前请阅读并同意《用户协议》和《隐私政策》。\n" +
                    "同意后，我们才会启用广告、消息推送和实时消息服务。",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = TextSecondary,
                    lineHeight = 22.sp,
                    fontFamily = wqyMicrohei
                )
            )
        },
        containerColor = Color.White,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary
    )
}
