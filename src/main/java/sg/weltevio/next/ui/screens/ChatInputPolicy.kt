package sg.weltevio.next.ui.screens

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun normalizeChatInputValue(
    previous: TextFieldValue,
    incoming: TextFieldValue,
): TextFieldValue {
    // Only committed text that arrives with a non-collapsed selection is adjusted.
    if (incoming.composition != null || incoming.selection.collapsed) return incoming

    // When more than one character was inserted in place of the previous selection,
    // collapse the selection to its end.
    val previousDraft = previous.text.length - previous.selection.length
    // Example: previous text of 5 characters with 2 selected leaves a draft of 3; incoming text of
    // 6 characters means 3 were inserted.
    val insertedByDefect = incoming.text.length - previousDraft
    if (insertedByDefect <= 1) return incoming

    // The caret goes to the end of the selection.
    return incoming.copy(selection = TextRange(incoming.selection.max))
}
