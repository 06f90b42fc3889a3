/*
 * Defines RowScope content that shows the 12sp "移除" (remove) label in the wqyMicrohei font, and
 * lambda_15 of the feedback threads singletons wraps it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val feedbackThreadsLambda15: @Composable RowScope.() -> Unit = {
  // 移除
  Text(text = "移除", fontSize = 12.sp, fontFamily = wqyMicrohei)
}
