package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ComposableSingletonsYouthModeScreenKt5 : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The low bit of changed forces the body to run. For example, changed 3 masks to 3, not 2, so
    // it never skips.
    sourceInformation(composer, "C129@6272L39:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (changed and 0x3 != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(140763031, changed, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-5.<anonymous> (YouthModeScreen.kt:129)")
      }
      // Fixed literal in the shared font family, so the label ignores locale.
      Text(text="\u8BF7\u8F93\u5165\u5BC6\u7801", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      // Keeps the last emitted Text in place.
      composer.skipToGroupEnd()
    }
  }
}
