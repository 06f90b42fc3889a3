/*
 * Function object that forwards a no-argument call to the view model's clearAttachment, usable as
 * a click handler.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

private class RemoveAttachmentReference(
    private val receiver: FeedbackThreadDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearAttachment()
    }
}
