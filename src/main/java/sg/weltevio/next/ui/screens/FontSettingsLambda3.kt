/*
 * Defines RowScope text inviting the user to adjust the app font size. It shows the current
 * scale's displayName from ThemeStore.appFontScale in full-width parentheses, read each time the
 * block runs.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val fontSettingsLambda3: @Composable RowScope.() -> Unit = {
  Text(
    text = "调整应用字号（${ThemeStore.appFontScale.value.displayName}）",
    fontFamily = wqyMicrohei,
  )
}
