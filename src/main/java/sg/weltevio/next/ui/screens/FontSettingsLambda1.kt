/*
 * Defines the bold "字体" (font) title text in the wqyMicrohei font for the font settings screen.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal val fontSettingsLambda1: @Composable () -> Unit = {
  Text(text = "字体", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
}
