package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ComposableSingletonsYouthModeScreenKt1 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    it: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Infix and binds before != below. For example, changed 0x12 masks to 0x10 and may skip, while
    // 0x13 masks to 0x11, so the set low bit forces the body to run.
    sourceInformation(`$composer`, "C188@9570L38:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (`$changed` and 0x11 != 0x10 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(1617338632, `$changed`, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-1.<anonymous> (YouthModeScreen.kt:188)")
      }
      // Fixed literal, so the label does not follow the device locale.
      Text(text = "\u786E\u8BA4\u5173\u95ED", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      // Leaves what this group emitted last time in place.
      `$composer`.skipToGroupEnd()
    }
  }
}
