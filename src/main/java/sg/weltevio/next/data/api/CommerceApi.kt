/*
 * Declares Retrofit suspend endpoints for storefronts, payment orders, gift catalogs and details,
 * resource balances and membership page visits. Path placeholders such as code, giftOid and
 * orderOid are filled from the matching @Path arguments. All methods return ApiResponse wrappers,
 * and every payment-order call yields PaymentOrderDataResponse whether it creates, reads, lists or
 * syncs.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.CreateGiftPaymentOrderRequest
import sg.weltevio.next.data.model.CreatePaymentOrderRequest
import sg.weltevio.next.data.model.GiftCatalogDataResponse
import sg.weltevio.next.data.model.GiftDetailDataResponse
import sg.weltevio.next.data.model.MembershipPageVisitDataResponse
import sg.weltevio.next.data.model.MembershipPageVisitRequest
import sg.weltevio.next.data.model.PaymentOrderDataResponse
import sg.weltevio.next.data.model.ResourceBalancesDataResponse
import sg.weltevio.next.data.model.StorefrontDataResponse

interface CommerceApi {
    @GET("api/v1/storefronts/{code}/")
    suspend fun getStorefront(
        @Path("code") code: String,
        @Query("platform") platform: String,
        @Query("channel") channel: String,
        @Query("locale") locale: String
    ): ApiResponse<StorefrontDataResponse>

    /**
     * This method and createGiftPaymentOrder post to the same path, so the server tells them apart
     * only by the body type sent.
     */
    @POST("api/v1/payment-orders/")
    suspend fun createPaymentOrder(
        @Body request: CreatePaymentOrderRequest
    ): ApiResponse<PaymentOrderDataResponse>

    @POST("api/v1/payment-orders/")
    suspend fun createGiftPaymentOrder(
        @Body request: CreateGiftPaymentOrderRequest
    ): ApiResponse<PaymentOrderDataResponse>

    @GET("api/v1/gifts/catalog/")
    suspend fun getGiftCatalog(
        @Query("platform") platform: String,
        @Query("channel") channel: String,
        @Query("locale") locale: String,
        @Query("chat_oid") chatOid: String
    ): ApiResponse<GiftCatalogDataResponse>

    @GET("api/v1/gifts/{giftOid}/")
    suspend fun getGiftDetail(
        @Path("giftOid") giftOid: String
    ): ApiResponse<GiftDetailDataResponse>

    @GET("api/v1/payment-orders/{orderOid}/")
    suspend fun getPaymentOrder(
        @Path("orderOid") orderOid: String
    ): ApiResponse<PaymentOrderDataResponse>

    /**
     * Shares its path with the two create calls but uses GET; offset defaults to 0 when omitted.
     */
    @GET("api/v1/payment-orders/")
    suspend fun listPaymentOrders(
        @Query("offset") offset: Int = 0
    ): ApiResponse<PaymentOrderDataResponse>

    @GET("api/v1/resources/balances/")
    suspend fun getResourceBalances(): ApiResponse<ResourceBalancesDataResponse>

    @POST("api/v1/membership/page-visits/")
    suspend fun recordMembershipPageVisit(
        @Body request: MembershipPageVisitRequest
    ): ApiResponse<MembershipPageVisitDataResponse>

    /**
     * Path-scoped POST whose body defaults to an empty map, so a caller needs only the order id.
     */
    @POST("api/v1/payment-orders/{orderOid}/sync/")
    suspend fun syncPaymentOrder(
        @Path("orderOid") orderOid: String,
        @Body request: Map<String, String> = emptyMap()
    ): ApiResponse<PaymentOrderDataResponse>
}
