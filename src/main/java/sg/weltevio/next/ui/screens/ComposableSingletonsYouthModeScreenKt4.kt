package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ComposableSingletonsYouthModeScreenKt4 : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // A masked value of 2 is the only one that can skip, and then only when the composer reports
    // skipping.
    sourceInformation(composer, "C111@5048L40:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (changed and 0x3 != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(-1598019552, changed, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-4.<anonymous> (YouthModeScreen.kt:111)")
      }
      // Fixed literal with a fixed font family, so nothing here reacts to input or locale.
      Text(text = "\u8BF7\u8F93\u5165\u624B\u673A\u53F7", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      // Reuses the content emitted for this group on the previous pass.
      composer.skipToGroupEnd()
    }
  }
}
