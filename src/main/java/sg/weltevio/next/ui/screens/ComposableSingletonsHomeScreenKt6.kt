package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text body of lambda_14, set in wqyMicrohei.
 */
internal object ComposableSingletonsHomeScreenKt6 {
  @Composable
  operator fun invoke() {
    Text(text = "使用帮助", fontFamily = wqyMicrohei)
  }
}
