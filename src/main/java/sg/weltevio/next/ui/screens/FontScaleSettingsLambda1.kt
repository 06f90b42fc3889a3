/*
 * Defines the bold "字号" (font size) title text in the wqyMicrohei font, and lambda_1 of the font
 * scale settings singletons wraps it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val fontScaleSettingsLambda1: @Composable () -> Unit = {
  Text(text = "字号", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
}
