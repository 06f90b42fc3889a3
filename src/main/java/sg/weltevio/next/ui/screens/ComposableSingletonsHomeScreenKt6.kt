package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Text body of lambda_14 under key 5389400, set in wqyMicrohei.
 */
internal object ComposableSingletonsHomeScreenKt6 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1675@84208L38:HomeScreen.kt#31ctji")
    // A change state of 0b10 while the composer is skipping means there is nothing to redo, so the
    // whole group is passed over.
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                5389400,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-14.<anonymous> (HomeScreen.kt:1675)"
        )
      }
      Text(text = "使用帮助", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
