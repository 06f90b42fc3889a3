package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

private class ConfirmDraftAction(
    private val viewModel: ProductFeedbackViewModel
) : (String, String) -> Unit {
    /**
     * The first argument is the draft oid and the second is the draft's preview revision.
     */
    override fun invoke(draftOid: String, previewRevision: String) {
        viewModel.confirmDraft(draftOid = draftOid, previewRevision = previewRevision)
    }
}
