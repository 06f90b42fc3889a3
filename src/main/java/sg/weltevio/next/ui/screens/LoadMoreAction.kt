/*
 * Calling an instance simply forwards to the held view model's loadMore.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel

internal class LoadMoreAction(
    private val model: FeedbackThreadsViewModel,
) {
    operator fun invoke() = model.loadMore()
}
