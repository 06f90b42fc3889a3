package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Bold title text reading "account and security", set in wqyMicrohei.
 */
val accountSecurityTitle: @Composable () -> Unit = {
                Text("账号与安全", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            }
