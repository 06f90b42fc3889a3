package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Prompt asking for a phone number, passed as composable slot content.
 */
val accountSecurityPhoneLabel: @Composable () -> Unit = { Text("请输入手机号", fontFamily = wqyMicrohei) }
