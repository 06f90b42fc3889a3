package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Body of lambda_9. The suffix 23 does not match the field number.
 */
internal object ComposableSingletonsHomeScreenKt23 {
  @Composable
  operator fun invoke() {
    // A literal string with no state read, which is why this body can be a shared single
    // instance.
    Text(text = "全部已读", fontFamily = wqyMicrohei)
  }
}
