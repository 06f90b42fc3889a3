package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

private class RecordResolutionAction(
    private val viewModel: ProductFeedbackViewModel
) : (String, String, FeedbackResolutionValue, String) -> Unit {
    /**
     * Three parameters are Strings. Named arguments stop them being swapped when passed on, but
     * callers must keep this order.
     */
    override fun invoke(feedbackOid: String, draftOid: String, resolution: FeedbackResolutionValue, actualIssueType: String) {
        viewModel.recordResolution(
            feedbackOid = feedbackOid,
            draftOid = draftOid,
            resolution = resolution,
            actualIssueType = actualIssueType
        )
    }
}
