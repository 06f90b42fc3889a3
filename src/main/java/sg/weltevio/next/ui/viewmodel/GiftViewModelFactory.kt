/*
 * Builds a GiftViewModel for one chat and passes it the commerce data source, the payment gateway
 * and the payment session storage.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.data.payment.PaymentGateway
import sg.weltevio.next.data.payment.PaymentSessionStorage
import sg.weltevio.next.data.repository.CommerceDataSource

class GiftViewModelFactory
    (
    private val chatOid: String,
    private val commerceRepository: CommerceDataSource,
    private val paymentGateway: PaymentGateway,
    private val paymentSessionStore: PaymentSessionStorage
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException, so the unchecked cast only
        // runs for a type that GiftViewModel can be assigned to.
        require(modelClass.isAssignableFrom(GiftViewModel::class.java))
        // Named arguments keep each of the four values matched to the right constructor parameter.
        return GiftViewModel(
            chatOid = chatOid,
            commerceRepository = commerceRepository,
            paymentGateway = paymentGateway,
            paymentSessionStore = paymentSessionStore
        ) as T
    }
}
