package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ComposableSingletonsYouthModeScreenKt6 : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // A skip happens only for a masked value of 2 with a skipping composer. Masked 0, 1 or 3 runs
    // the body.
    sourceInformation(composer, "C213@10376L10,211@10284L240:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (changed and 0x3 != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(1774435765, changed, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-6.<anonymous> (YouthModeScreen.kt:211)")
      }
      // This fontWeight takes precedence over the weight in titleMedium, and the rest of that
      // style still applies.
      Text(text = "\u9752\u5C11\u5E74\u6A21\u5F0F", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei,
          style = MaterialTheme.typography.titleMedium)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      // Keeps the previously drawn title unchanged.
      composer.skipToGroupEnd()
    }
  }
}
