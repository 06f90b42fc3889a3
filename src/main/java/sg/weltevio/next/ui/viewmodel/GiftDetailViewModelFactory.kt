/*
 * Builds a GiftDetailViewModel for one gift and its commerce data source, for use with
 * ViewModelProvider.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.data.repository.CommerceDataSource

class GiftDetailViewModelFactory(
    private val giftOid: String,
    private val commerceRepository: CommerceDataSource
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Asking for an unrelated ViewModel type throws IllegalArgumentException, and this check
        // is what makes the cast below hold.
        require(modelClass.isAssignableFrom(GiftDetailViewModel::class.java))
        return GiftDetailViewModel(giftOid, commerceRepository) as T
    }
}
