/*
 * Screen state for one feedback thread, covering the ticket, messages, compose draft, picked image
 * and load/send progress, with two derived gates for the compose controls.
 */
package sg.weltevio.next.ui.viewmodel

import java.io.File

import sg.weltevio.next.domain.model.FeedbackThreadDraft
import sg.weltevio.next.domain.model.FeedbackThreadTicket
import sg.weltevio.next.domain.model.Message

data class FeedbackThreadDetailUiState(
    val ticket: FeedbackThreadTicket? = null,
    val messages: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val loadError: String? = null,
    val draft: FeedbackThreadDraft = FeedbackThreadDraft(),
    val attachment: File? = null,
    val imageUploadStarted: Boolean = false,
    val readingImage: Boolean = false,
    val sending: Boolean = false,
    val sendError: String? = null,
    val resolutionEventOid: String? = null,
    val scrollToLatest: Int = 0,
    val updates: Int = 0
) {
    /**
     * Needs a loaded ticket, no send or image read in progress, and some content; empty text with
     * only an attached file still passes.
     */
    val canSend: Boolean
        get() = ticket != null && !sending && !readingImage &&
            (draft.outgoingText.isNotEmpty() || attachment != null || draft.imageOid != null)

    /**
     * Blocked while a file is attached, the draft holds an imageOid, or the draft has pendingText.
     */
    val canPickImage: Boolean
        get() = ticket != null && !sending && !readingImage &&
            attachment == null && draft.imageOid == null && draft.pendingText == null
}
