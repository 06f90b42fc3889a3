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

/**
 * Takes no parameters, so only the low two bits of changed matter.
 */
internal object ComposableSingletonsYouthModeScreenKt3 : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Below, (changed and 0x3) is compared with 0x2. A value of 2 with a skipping composer skips,
    // and 1 or 3 always runs.
    sourceInformation(composer, "C93@4228L10,96@4390L11,91@4137L292:YouthModeScreen.kt#31ctji")
    // Skip only when the inputs are unchanged and the composer allows skipping
    if (changed and 0x3 != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(-1346436593, changed, -1,
              "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}YouthModeScreenKt.lambda-3.<anonymous> (YouthModeScreen.kt:91)")
      }
      // Colour and typography come from the current MaterialTheme. The explicit fontWeight
      // overrides the weight in titleMedium.
      Text(text = "\u9A8C\u8BC1\u8EAB\u4EFD\u4EE5\u5173\u95ED\u9752\u5C11\u5E74\u6A21\u5F0F",
          fontFamily=wqyMicrohei, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
