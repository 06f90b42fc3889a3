/*
 * Renders the save-this-edit question as a single Text, with bold weight and the wqyMicrohei font
 * fixed here.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun CreateDiarySaveQuestion() {
    Text(
        text = "保存这次编辑？",
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei
    )
}
