/*
 * Builds CommerceViewModel instances for ViewModelProvider from values held in its constructor:
 * the storefront code, the data sources, the payment parts, and optional membership and device
 * details. The auth repository is passed on only as its listProOrders function.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.data.payment.PaymentGateway
import sg.weltevio.next.data.payment.PaymentSessionStorage
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.CommerceDataSource

/**
 * The suppression covers the cast to T at the end of create, which the require check guards.
 */
@Suppress("UNCHECKED_CAST")
class CommerceViewModelFactory(
    private val storefrontCode: String,
    private val commerceRepository: CommerceDataSource,
    private val authRepository: AuthRepository,
    private val paymentGateway: PaymentGateway,
    private val paymentSessionStore: PaymentSessionStorage,
    private val preferredResourceType: String? = null,
    private val membershipVisitId: String? = null,
    private val membershipEntrySource: String? = null,
    private val appVersion: String = "",
    private val preferAnnualMembership: Boolean = false,
    private val deviceManufacturer: String = "",
    private val deviceModel: String = "",
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless the requested class is CommerceViewModel or one
        // of its supertypes, so an unrelated view model request fails here.
        require(modelClass.isAssignableFrom(CommerceViewModel::class.java))
        // The view model gets listProOrders as a function reference, not the whole auth
        // repository.
        return CommerceViewModel(
            storefrontCode = storefrontCode,
            commerceRepository = commerceRepository,
            loadProOrders = authRepository::listProOrders,
            paymentGateway = paymentGateway,
            paymentSessionStore = paymentSessionStore,
            preferredResourceType = preferredResourceType,
            membershipVisitId = membershipVisitId,
            membershipEntrySource = membershipEntrySource,
            appVersion = appVersion,
            preferAnnualMembership = preferAnnualMembership,
            deviceManufacturer = deviceManufacturer,
            deviceModel = deviceModel,
        ) as T
    }
}
