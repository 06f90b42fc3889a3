/*
 * Defines the auto-mirrored back-arrow icon with content description "返回" (back), sized to 20dp.
 * The back icons in the other shown lambdas pass no size.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val fontSettingsLambda2: @Composable () -> Unit = {
  Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "返回",
    modifier = Modifier.size(20.dp),
  )
}
