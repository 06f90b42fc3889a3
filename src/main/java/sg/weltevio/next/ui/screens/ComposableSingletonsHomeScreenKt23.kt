package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Body of lambda_9 under key -1478697989. The suffix 23 does not match the field number.
 */
internal object ComposableSingletonsHomeScreenKt23 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1623@81140L38:HomeScreen.kt#31ctji")
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                -1478697989,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-9.<anonymous> (HomeScreen.kt:1623)"
        )
      }
      // A literal string with no state read, which is why this body can be a shared single
      // instance.
      Text(text = "全部已读", fontFamily = wqyMicrohei)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
