package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

private class ConfirmDraftAction(
    private val viewModel: ProductFeedbackViewModel
) : (String, String) -> Unit {
    /**
     * The first argument is the draft oid and the second is the draft text.
     */
    override fun invoke(draftOid: String, draftText: String) {
        viewModel.confirmDraft(draftOid = draftOid, draftText = draftText)
    }
}
