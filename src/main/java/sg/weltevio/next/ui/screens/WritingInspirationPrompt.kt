/*
 * Shows the prompt text inside the diary composer.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun WritingInspirationPrompt(
    selectedWritingTopic: WritingInspirationTopic?,
    canOfferWritingInspiration: Boolean
) {
    // takeIf gives null when inspiration is not offered, so the fixed placeholder appears even if
    // a topic is still selected.
    Text(
        text = selectedWritingTopic?.question?.takeIf { canOfferWritingInspiration } ?: "写下你此刻的想法...",
        fontWeight = FontWeight.Medium,
        fontFamily = wqyMicrohei
    )
}
