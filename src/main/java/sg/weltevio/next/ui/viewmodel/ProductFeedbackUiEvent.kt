/*
 * Events sent to the UI; four variants each wrap one Message, while SessionDiscarded names a
 * draftOid.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.domain.model.Message

sealed interface ProductFeedbackUiEvent {
    data class AssistantMessage(val message: Message) : ProductFeedbackUiEvent
    data class HelpfulnessMessage(val message: Message) : ProductFeedbackUiEvent
    data class ResolutionMessage(val message: Message) : ProductFeedbackUiEvent
    data class TicketMessage(val message: Message) : ProductFeedbackUiEvent
    /**
     * Unlike the other variants, message may be null here.
     */
    data class SessionDiscarded(
        val draftOid: String,
        val message: Message?,
    ) : ProductFeedbackUiEvent
}
