/*
 * Builds the page's NextStepViewModel for ViewModelProvider, backed by a repository created from
 * the given UserStore and the fixed owner id.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.repository.NextStepDataSource
import sg.weltevio.next.data.repository.NextStepRepository

class NextStepViewModelFactory(
    private val userStore: UserStore,
    private val ownerOid: String,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked, so every call returns a NextStepViewModel cast to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return NextStepViewModel(
            repository = NextStepRepository.create(userStore) as NextStepDataSource,
            ownerOid = ownerOid,
        ) as T
    }
}
