/*
 * Implements the commerce data source over a remote API and turns every call into a Result whose
 * failures hold a CommerceException. Each method sends one request and checks the envelope code,
 * then the payload's own error field. Both must be zero, and then the method returns the part of
 * the payload it needs. Storefront and balance reads also write their results into shared stores.
 * Coroutine cancellation is rethrown rather than captured, so the caller's coroutine still
 * cancels.
 */
package sg.weltevio.next.data.repository

import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import retrofit2.HttpException
import sg.weltevio.next.data.api.CommerceApi
import sg.weltevio.next.data.local.CatalogOfferCache
import sg.weltevio.next.data.local.ResourceBalanceStore
import sg.weltevio.next.data.model.CreateGiftPaymentOrderRequest
import sg.weltevio.next.data.model.CreatePaymentOrderRequest
import sg.weltevio.next.data.model.GiftCatalogDataResponse
import sg.weltevio.next.data.model.GiftCatalogDto
import sg.weltevio.next.data.model.GiftDetailDataResponse
import sg.weltevio.next.data.model.GiftDetailDto
import sg.weltevio.next.data.model.MembershipPageVisitDataResponse
import sg.weltevio.next.data.model.MembershipPageVisitRequest
import sg.weltevio.next.data.model.PaymentOrderDataResponse
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.ResourceBalancesDataResponse
import sg.weltevio.next.data.model.StorefrontDataResponse
import sg.weltevio.next.data.model.StorefrontDto

/**
 * A CancellationException, including any subclass, is rethrown. A CommerceException passes through
 * unchanged, and any other error is wrapped with a derived message. recoverCatching captures that
 * throw and makes it the failure.
 */
internal suspend fun <T> runCommerceRequest(block: suspend () -> T): Result<T> =
    runCatching {
        block()
    }.onFailure { if (it is CancellationException) throw it }
        .recoverCatching { error ->
            throw if (error is CommerceException) error else CommerceException(error.commerceMessage(), error)
        }

// Prefers the "msg" or "error" field of an HTTP error body, falling back to the status code.
private fun Throwable.commerceMessage(): String {
    if (this is HttpException) {
        // Reading the error body is guarded on its own, so a failed read falls back to the status
        // code.
        val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
        if (!body.isNullOrBlank()) {
            val parsed = runCatching {
                // A body that is not a JSON object throws here and yields null. For {"msg":"sold
                // out"}, toString gives the quoted form and trim strips the quotes, which leaves
                // sold out. If both fields exist, msg wins.
                val root = JsonParser().parse(body).asJsonObject
                when {
                    root.has("msg") -> root.get("msg").toString().trim('"')
                    root.has("error") -> root.get("error").toString().trim('"')
                    else -> null
                }
            }.getOrNull()
            if (!parsed.isNullOrBlank()) return parsed
        }
        // This is reached when the body is empty or unparsable, lacks both fields, or holds a
        // blank value. For example, a 404 response gives the message 404.
        return "${code()}"
    }
    // Non-HTTP errors keep their own message, and a null or blank message becomes the empty
    // string.
    return message.orEmpty().ifBlank { "" }
}

class CommerceRepository(
  private val api: CommerceApi
) : CommerceDataSource {
  /**
   * This sends only the three base fields, while the wider overload below builds its own request.
   */
  override suspend fun recordMembershipPageVisit(
    clientVisitId: String,
    source: String,
    appVersion: String
  ): Result<Unit> = runCommerceRequest {
    val response = api.recordMembershipPageVisit(
      MembershipPageVisitRequest(
        clientVisitId = clientVisitId,
        source = source,
        appVersion = appVersion
      )
    )
    // The envelope is checked first, and a non-zero code fails with the envelope message. If the
    // payload is not of the expected type, the cast throws, and runCommerceRequest wraps that as a
    // CommerceException.
    require(response.code == 0) { response.msg }
    val data = response.data as MembershipPageVisitDataResponse
    // The payload's own error code is checked second, so both codes must be zero for success.
    require(data.error == 0) { data.msg }
  }

  override suspend fun recordMembershipPageVisit(
    clientVisitId: String,
    source: String,
    appVersion: String,
    deviceManufacturer: String,
    deviceModel: String,
    selectedSku: String?
  ): Result<Unit> = runCommerceRequest {
    val response = api.recordMembershipPageVisit(
      MembershipPageVisitRequest(
        clientVisitId = clientVisitId,
        source = source,
        appVersion = appVersion,
        deviceManufacturer = deviceManufacturer,
        deviceModel = deviceModel,
        selectedSku = selectedSku
      )
    )
    require(response.code == 0) { response.msg }
    val data = response.data as MembershipPageVisitDataResponse
    require(data.error == 0) { data.msg }
  }

  override suspend fun getStorefront(code: String, locale: String): Result<StorefrontDto> =
    runCommerceRequest {
      // The two platform constants are fixed for every call, and only the code and locale vary.
      val response = api.getStorefront(code, "ANDROID", "WECHAT_APP", locale)
      require(response.code == 0) { response.msg }
      val data = response.data as StorefrontDataResponse
      require(data.error == 0) { data.msg }
      // A missing storefront is a failure even when both codes are zero, using the payload message
      // or a fixed fallback. Because it is thrown as a CommerceException, it is not wrapped again.
      val storefront = data.storefront ?: throw CommerceException(data.msg.ifBlank { "商店页面暂未开放" })
      // The stores are written only after every check passes, so a failed request leaves them
      // unchanged.
      CatalogOfferCache.rememberStorefront(storefront)
      // An empty balance map is skipped so it does not wipe stored balances, unlike
      // getResourceBalances, which always replaces them.
      if (storefront.balances.isNotEmpty()) {
        ResourceBalanceStore.replaceAll(storefront.balances)
      }
      storefront
    }

  override suspend fun getGiftCatalog(chatOid: String, locale: String): Result<GiftCatalogDto> =
    runCommerceRequest {
      val response = api.getGiftCatalog("ANDROID", "WECHAT_APP", locale, chatOid)
      require(response.code == 0) { response.msg }
      val data = response.data as GiftCatalogDataResponse
      require(data.error == 0) { data.msg }
      // The same missing-payload rule applies as for the storefront, but nothing is stored.
      data.catalog ?: throw CommerceException(data.msg.ifBlank { "礼物目录暂不可用" })
    }

  override suspend fun getGiftDetail(giftOid: String): Result<GiftDetailDto> = runCommerceRequest {
    val response = api.getGiftDetail(giftOid)
    require(response.code == 0) { response.msg }
    val data = response.data as GiftDetailDataResponse
    require(data.error == 0) { data.msg }
    data.gift ?: throw CommerceException(data.msg.ifBlank { "礼物详情不存在或无权查看" })
  }

  /**
   * All three order-creation overloads are overridden and each builds its own request, so the
   * interface's narrowing chain is not used here. The whole payload is returned, not just the
   * order.
   */
  override suspend fun createPaymentOrder(
    sku: String,
    clientRequestId: String
  ): Result<PaymentOrderDataResponse> = runCommerceRequest {
    val response = api.createPaymentOrder(
      CreatePaymentOrderRequest(
        sku = sku,
        clientRequestId = clientRequestId
      )
    )
    require(response.code == 0) { response.msg }
    val data = response.data as PaymentOrderDataResponse
    require(data.error == 0) { data.msg }
    data
  }

  override suspend fun createPaymentOrder(
    sku: String,
    clientRequestId: String,
    membershipVisitId: String,
    membershipEntrySource: String,
    appVersion: String,
    deviceManufacturer: String,
    deviceModel: String
  ): Result<PaymentOrderDataResponse> = runCommerceRequest {
    val response = api.createPaymentOrder(
      CreatePaymentOrderRequest(
        sku = sku,
        clientRequestId = clientRequestId,
        membershipVisitId = membershipVisitId,
        membershipEntrySource = membershipEntrySource,
        appVersion = appVersion,
        deviceManufacturer = deviceManufacturer,
        deviceModel = deviceModel
      )
    )
    require(response.code == 0) { response.msg }
    val data = response.data as PaymentOrderDataResponse
    require(data.error == 0) { data.msg }
    data
  }

  override suspend fun createPaymentOrder(
    sku: String,
    clientRequestId: String,
    membershipVisitId: String,
    membershipEntrySource: String,
    appVersion: String
  ): Result<PaymentOrderDataResponse> = runCommerceRequest {
    val response = api.createPaymentOrder(
      CreatePaymentOrderRequest(
        sku = sku,
        clientRequestId = clientRequestId,
        membershipVisitId = membershipVisitId,
        membershipEntrySource = membershipEntrySource,
        appVersion = appVersion
      )
    )
    require(response.code == 0) { response.msg }
    val data = response.data as PaymentOrderDataResponse
    require(data.error == 0) { data.msg }
    data
  }

  override suspend fun createGiftPaymentOrder(
    sku: String,
    clientRequestId: String,
    chatOid: String,
    giftTermsVersion: String
  ): Result<PaymentOrderDataResponse> = runCommerceRequest {
    val response = api.createGiftPaymentOrder(
      CreateGiftPaymentOrderRequest(
        sku = sku,
        clientRequestId = clientRequestId,
        chatOid = chatOid,
        giftTermsVersion = giftTermsVersion
      )
    )
    require(response.code == 0) { response.msg }
    val data = response.data as PaymentOrderDataResponse
    require(data.error == 0) { data.msg }
    data
  }

  override suspend fun listPaymentOrders(offset: Int): Result<List<PaymentOrderDto>> =
    runCommerceRequest {
      // Orders come from the same payload type used for order creation, and the offset is passed
      // through unchanged.
      val response = api.listPaymentOrders(offset)
      require(response.code == 0) { response.msg }
      val data = response.data as PaymentOrderDataResponse
      require(data.error == 0) { data.msg }
      data.orders
    }

  override suspend fun getPaymentOrder(orderOid: String): Result<PaymentOrderDto> =
    runCommerceRequest {
      val response = api.getPaymentOrder(orderOid)
      require(response.code == 0) { response.msg }
      // The payload is cast at each use. If the order is missing after both checks, the call fails
      // with a fixed message rather than the payload message.
      require((response.data as PaymentOrderDataResponse).error == 0) {
        (response.data as PaymentOrderDataResponse).msg
      }
      (response.data as PaymentOrderDataResponse).order ?: throw CommerceException("订单不存在")
    }

  override suspend fun syncPaymentOrder(orderOid: String): Result<PaymentOrderDto> =
    runCommerceRequest {
      val response = api.syncPaymentOrder(orderOid)
      require(response.code == 0) { response.msg }
      // This uses the same checks as getPaymentOrder against the sync endpoint, with its own fixed
      // message for a missing order.
      require((response.data as PaymentOrderDataResponse).error == 0) {
        (response.data as PaymentOrderDataResponse).msg
      }
      (response.data as PaymentOrderDataResponse).order ?: throw CommerceException("订单同步失败")
    }

  override suspend fun getResourceBalances(): Result<Map<String, Int>> = runCommerceRequest {
    val response = api.getResourceBalances()
    require(response.code == 0) { response.msg }
    val data = response.data as ResourceBalancesDataResponse
    require(data.error == 0) { data.msg }
    // This replaces the stored balances even when the map is empty, then returns the same map.
    ResourceBalanceStore.replaceAll(data.balances)
    data.balances
  }

  /**
   * As a member, this takes precedence over the standard require inside this class. Failed checks
   * therefore throw CommerceException, and a blank server message becomes a fixed fallback.
   */
  private fun require(value: Boolean, lazyMessage: () -> String) {
    if (!value) {
      throw CommerceException(lazyMessage().ifBlank { "请求失败" })
    }
  }
}
