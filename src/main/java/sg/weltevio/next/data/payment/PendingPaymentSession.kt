/*
 * Pending order data that WechatPayManager checks against the pay parameters and saves before
 * launching payment.
 */
package sg.weltevio.next.data.payment

data class PendingPaymentSession(
    val orderOid: String? = null,
    val appId: String? = null,
    val storefrontCode: String,
    val sku: String,
    val clientRequestId: String,
    val createdAtMillis: Long,
    val purchaseMode: String = "SELF",
    val chatOid: String? = null
)
