/*
 * Wraps the view model's helpfulness recording as a two-argument function value, passing the draft
 * oid and rating unchanged to recordHelpfulness.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessValue
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

internal class RecordHelpfulnessAction(
    private val viewModel: ProductFeedbackViewModel
) : (String, ProductAssistantHelpfulnessValue) -> Unit {
    override fun invoke(draftOid: String, helpfulness: ProductAssistantHelpfulnessValue) {
        viewModel.recordHelpfulness(draftOid, helpfulness)
    }
}
