/*
 * The card keeps the picked option and the comment draft as local state and compares them with the
 * saved submission to decide whether the submit button can be pressed. Every control is disabled
 * while `enabled` is false or `isSubmitting` is true. The comment field drops any edit that would
 * push its measured length past 500. Pressing submit passes the event oid, the choice and the
 * draft comment to `onSubmit`; it never fires without a choice.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.FeedbackResolutionCard
import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.feedbackResolutionCommentLength
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * A "was it resolved?" card: the question, one option to pick, an optional comment, and the submit
 * button. [enabled] is false while another card's answer is being saved; [isSubmitting] marks this
 * card's own save. [onSubmit] receives the event oid, the chosen value and the comment.
 */
@Composable
internal fun FeedbackResolutionMessageCard(
    card: FeedbackResolutionCard,
    enabled: Boolean,
    isSubmitting: Boolean,
    onSubmit: (String, FeedbackResolutionValue, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Seeded from the saved answer, so an answered card opens on it.
    val selected = remember(card.eventOid, card.selectedValue) { mutableStateOf(card.selectedValue) }
    // Keyed on the event oid and the saved comment, so when the saved comment changes the draft is
    // reset to it, and any unsaved text is dropped.
    val commentState = remember(card.eventOid, card.comment) { mutableStateOf(card.comment) }
    val choice = selected.value
    // False with no choice, and also false when the choice and comment equal the saved submission,
    // so an unchanged answer cannot be sent again. Example: saved as one option with an empty
    // comment; picking that same option with an empty comment gives false, and typing one
    // character gives true.
    val hasChanges = choice != null && !card.matchesPersistedSubmission(choice, commentState.value)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(card.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = wqyMicrohei)
        // The body text is skipped when blank, so the question follows the title directly.
        if (card.text.isNotBlank()) {
            Text(card.text, fontSize = 14.sp, lineHeight = 21.sp, fontFamily = wqyMicrohei)
        }
        Text(card.question, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontFamily = wqyMicrohei)
        // The confirmation line appears only when the card has a non-null label.
        card.confirmationLabel?.let { label ->
            FeedbackResolutionConfirmationText(label, MaterialTheme.colorScheme.primary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each option becomes a chip, and a tap only changes the local selection; nothing is
            // sent until submit.
            card.options.forEach { option ->
                FilterChip(
                    selected = choice == option.value,
                    onClick = { selected.value = option.value },
                    enabled = enabled && !isSubmitting,
                    label = { FeedbackResolutionOptionText(option) },
                )
            }
        }
        // An edit whose `feedbackResolutionCommentLength` exceeds 500 is rejected whole, not cut
        // down, so the field keeps its previous text. The limit is checked with that function, not
        // with the raw string length.
        OutlinedTextField(
            value = commentState.value,
            onValueChange = { if (feedbackResolutionCommentLength(it) <= 500) commentState.value = it },
            enabled = enabled && !isSubmitting,
            placeholder = { Text("想补充的话（选填）", fontSize = 13.sp, fontFamily = wqyMicrohei) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        )
        // The counter is given the same state object as the text field, so it follows every
        // accepted edit.
        FeedbackResolutionCommentCounter(commentState)
        // The click checks `choice` again for null, although the button is only enabled when
        // `hasChanges` is true, which already needs a choice.
        Button(
            onClick = { if (choice != null) onSubmit(card.eventOid, choice, commentState.value) },
            enabled = enabled && !isSubmitting && hasChanges,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            // The content gets the saving flag, the change flag and the card, so the label can
            // reflect the saving and changed states.
            FeedbackResolutionSubmitContent(isSubmitting, hasChanges, card)
        }
    }
}
