/*
 * Declares the commerce operations the app uses: storefront, gift catalog and detail, order
 * creation, visit logging, order sync, lookup and listing, and balances. Each returns a Result
 * instead of throwing. Only the storefront, the two-argument order creation, order sync, lookup,
 * listing and balances must be implemented; the other members have defaults. Wider overloads fall
 * back to narrower ones by dropping their extra fields.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.GiftCatalogDto
import sg.weltevio.next.data.model.GiftDetailDto
import sg.weltevio.next.data.model.PaymentOrderDataResponse
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.StorefrontDto

interface CommerceDataSource {
    suspend fun getStorefront(code: String, locale: String = ""): Result<StorefrontDto>

    /**
     * This default fails with an UnsupportedOperationException, not a CommerceException, so
     * callers must not assume the latter.
     */
    suspend fun getGiftCatalog(chatOid: String, locale: String = ""): Result<GiftCatalogDto> =
        Result.failure(UnsupportedOperationException("当前数据源不支持赠礼目录"))

    suspend fun getGiftDetail(giftOid: String): Result<GiftDetailDto> =
        Result.failure(UnsupportedOperationException("当前数据源不支持礼物详情"))

    suspend fun createPaymentOrder(
        sku: String,
        clientRequestId: String,
    ): Result<PaymentOrderDataResponse>

    /**
     * This drops the membership and app fields and calls the two-argument form. The seven-argument
     * form chains through here, so the device fields are lost too unless an implementer overrides
     * both.
     */
    suspend fun createPaymentOrder(
        sku: String,
        clientRequestId: String,
        membershipVisitId: String,
        membershipEntrySource: String,
        appVersion: String,
    ): Result<PaymentOrderDataResponse> = createPaymentOrder(sku, clientRequestId)

    suspend fun createPaymentOrder(
        sku: String,
        clientRequestId: String,
        membershipVisitId: String,
        membershipEntrySource: String,
        appVersion: String,
        deviceManufacturer: String,
        deviceModel: String,
    ): Result<PaymentOrderDataResponse> = createPaymentOrder(
        sku = sku,
        clientRequestId = clientRequestId,
        membershipVisitId = membershipVisitId,
        membershipEntrySource = membershipEntrySource,
        appVersion = appVersion,
    )

    suspend fun createGiftPaymentOrder(
        sku: String,
        clientRequestId: String,
        chatOid: String,
        giftTermsVersion: String,
    ): Result<PaymentOrderDataResponse> =
        Result.failure(UnsupportedOperationException("当前数据源不支持赠礼订单"))

    /**
     * By default this succeeds without sending anything, so visit logging is skipped for sources
     * that do not override it.
     */
    suspend fun recordMembershipPageVisit(
        clientVisitId: String,
        source: String,
        appVersion: String,
    ): Result<Unit> = Result.success(Unit)

    suspend fun recordMembershipPageVisit(
        clientVisitId: String,
        source: String,
        appVersion: String,
        deviceManufacturer: String,
        deviceModel: String,
        selectedSku: String?,
    ): Result<Unit> = recordMembershipPageVisit(
        clientVisitId = clientVisitId,
        source = source,
        appVersion = appVersion,
    )

    suspend fun syncPaymentOrder(orderOid: String): Result<PaymentOrderDto>

    suspend fun getPaymentOrder(orderOid: String): Result<PaymentOrderDto>

    suspend fun listPaymentOrders(offset: Int = 0): Result<List<PaymentOrderDto>>

    suspend fun getResourceBalances(): Result<Map<String, Int>>
}
