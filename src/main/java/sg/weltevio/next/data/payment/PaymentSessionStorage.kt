/*
 * Stores and looks up pending payment sessions. The default lookups all narrow the single session
 * returned by get(), so an implementation holding several sessions must override them to search
 * past that one record.
 */
package sg.weltevio.next.data.payment

interface PaymentSessionStorage {
    fun save(session: PendingPaymentSession)
    fun get(): PendingPaymentSession?
    fun getForStorefront(storefrontCode: String): PendingPaymentSession? {
        return get()?.takeIf { it.storefrontCode == storefrontCode }
    }
    fun getForProduct(storefrontCode: String, sku: String): PendingPaymentSession? {
        return getForStorefront(storefrontCode)?.takeIf { it.sku == sku }
    }
    fun getForSelfProduct(storefrontCode: String, sku: String): PendingPaymentSession? {
        // Mode values are compared as exact strings, so stored values must be exactly "SELF" or
        // "GIFT" to match.
        return getForProduct(storefrontCode, sku)?.takeIf { it.purchaseMode == "SELF" }
    }
    fun getByOrder(orderOid: String): PendingPaymentSession? {
        return get()?.takeIf { it.orderOid == orderOid }
    }
    fun getForGiftChat(chatOid: String): PendingPaymentSession? {
        return get()?.takeIf { it.purchaseMode == "GIFT" && it.chatOid == chatOid }
    }
    fun clearAttempt(clientRequestId: String)
    fun clear(orderOid: String? = null, storefrontCode: String? = null)
}
