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
 * Draws AppIcons.Settings for lambda_17 under key -1585562147.
 */
internal object ComposableSingletonsHomeScreenKt9 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1697@85476L11,1694@85278L385:HomeScreen.kt#31ctji")
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                -1585562147,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-17.<anonymous> (HomeScreen.kt:1694)"
        )
      }
      // Size and stroke are fixed here rather than passed in. A caller cannot resize this icon
      // without replacing the whole body.
      AppIcon(
              icon = AppIcons.Settings,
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
