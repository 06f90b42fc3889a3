/*
 * Function object that forwards each call to the view model's send method.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel

private class SendReference(
    private val receiver: FeedbackThreadDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.send()
    }
}
