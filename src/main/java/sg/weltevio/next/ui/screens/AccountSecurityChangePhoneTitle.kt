package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text reading "change phone number", passed as composable slot content.
 */
val accountSecurityChangePhoneTitle: @Composable () -> Unit = { Text("修改手机号", fontFamily = wqyMicrohei) }
