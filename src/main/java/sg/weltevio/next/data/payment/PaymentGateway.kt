/*
 * Launches a payment for a pending session, returning success or failure.
 */
package sg.weltevio.next.data.payment

import sg.weltevio.next.data.model.WechatPayParamsDto

interface PaymentGateway {
    fun launch(session: PendingPaymentSession, payParams: WechatPayParamsDto): Result<Unit>
}
