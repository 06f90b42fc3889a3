/*
 * Defines the auto-mirrored back-arrow icon with content description "返回" (back). It passes no
 * modifier, so the icon keeps the default size of Icon.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val fontScaleSettingsLambda2: @Composable () -> Unit = {
  Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}
