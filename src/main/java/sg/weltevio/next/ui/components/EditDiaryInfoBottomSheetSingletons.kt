/*
 * Holds two Compose label bodies for button rows, each built once as an object field, so every
 * read returns the same lambda instance.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object EditDiaryInfoBottomSheetSingletons {
  /**
   * Shows the upgrade-to-PRO text through ProBadgeText in bold, in the theme's onPrimary color.
   */
  internal val editInfoUpgradeProLabel: @Composable RowScope.() -> Unit = {
    ProBadgeText(
      "开通 PRO",
      color = MaterialTheme.colorScheme.onPrimary,
      fontWeight = FontWeight.Bold,
      fontFamily = wqyMicrohei,
    )
  }
  internal val editInfoGotItLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("我知道了", fontFamily = wqyMicrohei)
  }
}
