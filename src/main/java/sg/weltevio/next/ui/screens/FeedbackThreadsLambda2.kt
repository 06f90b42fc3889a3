/*
 * Defines the back-arrow icon, which mirrors in right-to-left layouts; accessibility services read
 * its content description "返回" (back).
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val feedbackThreadsLambda2: @Composable () -> Unit = {
  // 返回
  Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}
