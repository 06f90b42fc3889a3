/*
 * Builds the detail view model for one thread, handing over the repositories, draft store, session
 * and the ticket oid fixed when the factory is made.
 */
package sg.weltevio.next.ui.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import sg.weltevio.next.data.local.FeedbackThreadDraftStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.repository.FeedbackThreadRepository
import sg.weltevio.next.data.repository.ProductFeedbackRepository

class FeedbackThreadDetailViewModelFactory(
    private val app: Application,
    private val repository: FeedbackThreadRepository,
    private val productFeedbackRepository: ProductFeedbackRepository,
    private val draftStore: FeedbackThreadDraftStore,
    private val owner: UserSession,
    private val ticketOid: String
) : ViewModelProvider.Factory {
    /**
     * Returns this view model whatever modelClass asks for; the cast to T is unchecked, so a
     * request for an unrelated class fails only at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        FeedbackThreadDetailViewModel(app, repository, productFeedbackRepository, draftStore, owner, ticketOid) as T
}
