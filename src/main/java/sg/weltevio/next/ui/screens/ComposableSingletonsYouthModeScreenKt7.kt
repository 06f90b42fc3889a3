package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsYouthModeScreenKt7 : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Only a masked value of 2 together with a skipping composer skips. Bit 0 set always forces a
    // run.
    sourceInformation(composer, "C223@10830L70:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (changed and 0x3 != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(-1810482762, changed, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-7.<anonymous> (YouthModeScreen.kt:223)")
      }
      // The AutoMirrored variant flips in right-to-left layouts. The description is what
      // accessibility services announce for this icon.
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back")
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
