/*
 * Shows a small right-aligned counter of the resolution comment's length out of 500. It reads a
 * shared mutable state, so it recomposes whenever the comment text changes.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.feedbackResolutionCommentLength
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun FeedbackResolutionCommentCounter(commentState: MutableState<String>) {
    // The count comes from feedbackResolutionCommentLength rather than the string's own length,
    // and the 500 is a fixed literal. fillMaxWidth lets TextAlign.End push the counter to the
    // right edge.
    Text(
        text = "${feedbackResolutionCommentLength(commentState.value)}/500",
        modifier = Modifier.fillMaxWidth(),
        fontSize = 10.sp,
        fontFamily = wqyMicrohei,
        textAlign = TextAlign.End
    )
}
