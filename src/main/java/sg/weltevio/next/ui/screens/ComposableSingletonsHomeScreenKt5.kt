package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

/**
 * Draws LucidIcon.Image for lambda_13 under key 339609307, with the same 20 dp size and 1.6f
 * stroke as the other icon bodies.
 */
internal object ComposableSingletonsHomeScreenKt5 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1663@83516L11,1660@83320L383:HomeScreen.kt#31ctji")
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                339609307,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-13.<anonymous> (HomeScreen.kt:1660)"
        )
      }
      // The tint is read from MaterialTheme during composition, so a colour scheme change redraws
      // this icon with the new onSurfaceVariant.
      AppIcon(
              icon = LucidIcon.Image,
              contentDescription = null,
              modifier = Modifier.size(20.dp),
              tint = MaterialTheme.colorScheme.onSurfaceVariant,
              strokeWidth = 1.6f
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
