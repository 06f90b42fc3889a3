/*
 * Names the order status strings as constants, for comparison with status.
 */
package sg.weltevio.next.data.model

object PaymentOrderStatus {
    const val CREATED = "CREATED"
    const val PENDING = "PENDING"
    const val PAID = "PAID"
    const val CLOSED = "CLOSED"
}
