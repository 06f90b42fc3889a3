package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text body of lambda_16, set in wqyMicrohei.
 */
internal object ComposableSingletonsHomeScreenKt8 {
  @Composable
  operator fun invoke() {
    // The text is a literal, so this body reads no state and stays shareable as a single
    // instance.
    Text(text = "更多设置", fontFamily = wqyMicrohei)
  }
}
