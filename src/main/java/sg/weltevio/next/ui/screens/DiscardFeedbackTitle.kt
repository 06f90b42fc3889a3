/*
 * Renders the bold, fixed question asking whether to discard the current feedback, set in the
 * wqyMicrohei font family.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun DiscardFeedbackTitle() {
    Text(
        text = "放弃这次反馈？",
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei
    )
}
