/*
 * Puts shared Compose state into search-window mode anchored on a given message oid, so any code
 * reading these holders sees the new anchor, a cleared error and a new token value.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.Message

internal class OnSearchAnchorSelected(
    private val searchWindowActive: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val liveMessagesBeforeQuote: MutableState<List<Message>>,
    private val searchAnchorOid: MutableState<String?>,
    private val searchWindowError: MutableState<String?>,
    private val searchLoadToken: MutableIntState,
) : (String) -> Unit {
    override fun invoke(oid: String) {
        // A blank oid leaves all state untouched.
        if (oid.isBlank()) return
        if (!searchWindowActive.value) {
            // Keep the live messages before switching to the search window.
            liveMessagesBeforeQuote.value = messages.value
        }
        searchWindowActive.value = true
        searchAnchorOid.value = oid
        // Clears any error left from an earlier search window.
        searchWindowError.value = null
        // Each selection gets a new token value, even when the same oid is picked twice; for
        // example, 3 becomes 4.
        searchLoadToken.intValue = searchLoadToken.intValue + 1
    }
}
