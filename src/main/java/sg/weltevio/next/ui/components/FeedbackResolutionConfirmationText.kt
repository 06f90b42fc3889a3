/*
 * Renders a confirmation label in a colour chosen by the caller, set in semibold at 13sp, so the
 * caller decides both the wording and the status colour.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun FeedbackResolutionConfirmationText(
    confirmationLabel: String,
    statusColor: Color
) {
    // The padding sits on the Text itself, so it gets 10dp horizontal and 8dp vertical spacing
    // wherever it is placed, without the caller adding its own.
    Text(
        text = confirmationLabel,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        color = statusColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = wqyMicrohei
    )
}
