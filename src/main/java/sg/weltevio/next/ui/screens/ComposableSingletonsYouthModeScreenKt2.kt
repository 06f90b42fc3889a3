package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ComposableSingletonsYouthModeScreenKt2 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    it: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // With changed 0x10 and a skipping composer the body is skipped. Any changed value with bit 0
    // set runs it.
    sourceInformation(`$composer`, "C201@10083L36:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (`$changed` and 0x11 != 0x10 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(1980805130, `$changed`, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-2.<anonymous> (YouthModeScreen.kt:201)")
      }
      // Fixed literal in the shared font family, so it ignores locale.
      Text(text = "\u53D6\u6D88", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      // Skipping keeps what this group drew on the previous pass.
      `$composer`.skipToGroupEnd()
    }
  }
}
