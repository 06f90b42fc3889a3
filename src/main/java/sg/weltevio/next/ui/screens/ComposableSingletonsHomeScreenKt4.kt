package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text body of lambda_12, set in wqyMicrohei.
 */
internal object ComposableSingletonsHomeScreenKt4 {
  @Composable
  operator fun invoke() {
    Text(text = "修改背景", fontFamily = wqyMicrohei)
  }
}
