/*
 * Builds ProductFeedbackViewModel for ViewModelProvider, passing it the repository, outbox and
 * diagnostics store the factory was given.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.FeedbackTurnOutbox
import sg.weltevio.next.data.repository.ProductFeedbackRepository

class ProductFeedbackViewModelFactory(
    private val repository: ProductFeedbackRepository,
    private val outbox: FeedbackTurnOutbox,
    private val diagnosticsStore: FeedbackDiagnosticsStore,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts ProductFeedbackViewModel or any of its supertypes, so a request
        // for ViewModel itself also passes; any other class throws.
        if (!modelClass.isAssignableFrom(ProductFeedbackViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
        // The unchecked cast holds because the check above passed.
        @Suppress("UNCHECKED_CAST")
        return ProductFeedbackViewModel(repository, outbox, diagnosticsStore) as T
    }
}
