package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text body of lambda_16 under key 1190287321, set in wqyMicrohei.
 */
internal object ComposableSingletonsHomeScreenKt8 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1692@85157L38:HomeScreen.kt#31ctji")
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                1190287321,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-16.<anonymous> (HomeScreen.kt:1692)"
        )
      }
      // The text is a literal, so this body reads no state and stays shareable as a single
      // instance.
      Text(text = "更多设置", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
