/*
 * Names purchase mode strings; SELF is normalizedPurchaseMode's fallback when none is given.
 */
package sg.weltevio.next.data.model

object PaymentPurchaseMode {
    const val SELF = "SELF"
    const val GIFT = "GIFT"
}
