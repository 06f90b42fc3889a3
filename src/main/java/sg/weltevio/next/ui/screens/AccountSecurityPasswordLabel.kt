package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Prompt asking for a password, passed as composable slot content.
 */
val accountSecurityPasswordLabel: @Composable () -> Unit = { Text("请输入密码", fontFamily = wqyMicrohei) }
