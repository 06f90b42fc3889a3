/*
 * Wraps the view model's retryPending call in a no-argument callback for UI event parameters.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

fun productFeedbackRetryHandler(viewModel: ProductFeedbackViewModel): () -> Unit {
    return { viewModel.retryPending() }
}
