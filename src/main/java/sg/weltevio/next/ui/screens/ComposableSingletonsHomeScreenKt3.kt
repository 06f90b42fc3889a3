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
import sg.weltevio.next.ui.icons.AppIcons

/**
 * Draws AppIcons.Switch at 20 dp for lambda_11, traced under the same key 1234603876.
 */
internal object ComposableSingletonsHomeScreenKt3 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1646@82534L11,1643@82338L383:HomeScreen.kt#31ctji")
    // Low two bits equal to 0b10 mean the caller reports no change. With composer.skipping also
    // set, the previous output is kept and the body does not run.
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                1234603876,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-11.<anonymous> (HomeScreen.kt:1643)"
        )
      }
      AppIcon(
              icon = AppIcons.Switch,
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
