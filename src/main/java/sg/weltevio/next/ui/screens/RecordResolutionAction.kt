/*
 * Exposes recordResolution as a four-argument function value, passing each argument on by name.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

internal class RecordResolutionAction(
    private val viewModel: ProductFeedbackViewModel
) : (String, String, FeedbackResolutionValue, String) -> Unit {
    /**
     * Both oids are Strings, so a caller that swaps the message and event oids would still
     * compile.
     */
    override fun invoke(messageOid: String, eventOid: String, value: FeedbackResolutionValue, comment: String) {
        viewModel.recordResolution(
            messageOid = messageOid,
            eventOid = eventOid,
            value = value,
            comment = comment
        )
    }
}
