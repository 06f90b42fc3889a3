/*
 * Defines the 14sp prompt "继续说说这个问题…", which asks the user to say more about the issue, in the
 * wqyMicrohei font.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val feedbackThreadsLambda16: @Composable () -> Unit = {
  Text(text = "继续说说这个问题…", fontSize = 14.sp, fontFamily = wqyMicrohei)
}
