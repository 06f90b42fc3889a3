/*
 * Immutable snapshot of the product feedback screen, whose computed properties turn its raw
 * in-flight flags into rules for which actions are blocked.
 */
package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto
import sg.weltevio.next.data.model.productAssistantSuggestedQuestionsOrFallback
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessValue

data class ProductFeedbackUiState(
    val nextStepEnabled: Boolean = false,
    val sessionSynchronizing: Boolean = false,
    val assistantResponding: Boolean = false,
    val hasPendingTurns: Boolean = false,
    val confirmingDraftOid: String? = null,
    val discardingDraftOid: String? = null,
    val submittingHelpfulnessEventOid: String? = null,
    val submittingResolutionEventOid: String? = null,
    val helpfulnessSelections: Map<String, ProductAssistantHelpfulnessValue> = emptyMap(),
    val suggestedQuestions: List<ProductAssistantSuggestedQuestionDto> =
        productAssistantSuggestedQuestionsOrFallback(null),
    val errorMessage: String? = null,
) {
    /**
     * True while a session sync, an assistant reply, or a draft confirm or discard is in flight;
     * helpfulness and resolution submissions do not count.
     */
    val flowIsBusy: Boolean
        get() = sessionSynchronizing ||
            assistantResponding ||
            confirmingDraftOid != null ||
            discardingDraftOid != null

    /**
     * Pending turns block previews even when nothing else is in flight.
     */
    val previewActionsBlocked: Boolean
        get() = flowIsBusy || hasPendingTurns

    /**
     * Only a draft confirm or discard blocks discarding; a sync or an assistant reply does not.
     */
    val discardActionBlocked: Boolean
        get() = confirmingDraftOid != null || discardingDraftOid != null
}
