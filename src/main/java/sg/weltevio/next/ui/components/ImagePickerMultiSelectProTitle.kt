/*
 * Draws a bold, fixed title in the wqyMicrohei font with the default text colour. Its invoke takes
 * no parameters.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ImagePickerMultiSelectProTitle {
    @Composable
    fun invoke() {
        Text(
            "一次发送多张图片",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}
