package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text body of lambda_12 under key -1179508521, set in wqyMicrohei.
 */
internal object ComposableSingletonsHomeScreenKt4 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1658@83199L38:HomeScreen.kt#31ctji")
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Start and end sit under the same isTraceInProgress check, so a section opened here is
      // closed again after Text.
      if (isTraceInProgress()) {
        traceEventStart(
                -1179508521,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-12.<anonymous> (HomeScreen.kt:1658)"
        )
      }
      Text(text = "修改背景", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
