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
 * Draws LucidIcon.Help for lambda_15 under key 1524507228.
 */
internal object ComposableSingletonsHomeScreenKt7 : Function2<Composer, Int, Unit> {
  override fun invoke(
          composer: Composer,
          changed: Int,
  ) {
    sourceInformation(composer, "C1680@84524L11,1677@84329L382:HomeScreen.kt#31ctji")
    if (changed and 0b0011 == 0b0010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
                1524507228,
                changed,
                -1,
                "sg.weltevio.next.ui.screens.ComposableSingletons${'$'}HomeScreenKt.lambda-15.<anonymous> (HomeScreen.kt:1677)"
        )
      }
      // With a null contentDescription the icon gets no accessibility text of its own. Keep the 20
      // dp size and 1.6f stroke in step with the other icon bodies when changing one.
      AppIcon(
              icon = LucidIcon.Help,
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
