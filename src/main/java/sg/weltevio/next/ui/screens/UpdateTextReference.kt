/*
 * One-argument function that passes each new draft text straight to the view model's updateDraft.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

private class UpdateTextReference(
    private val receiver: FeedbackThreadDetailViewModel,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        receiver.updateDraft(p0)
    }
}
