/*
 * Validates server-issued WeChat Pay parameters, checks that the WeChat app is installed,
 * registers the app id, saves the pending session and then sends a PayReq that carries the order
 * id as extData. Any failure inside launch comes back as a failed Result holding a
 * WechatPayLaunchException. The session is saved before sendReq, so a stored session can exist
 * even when sending fails.
 */
package sg.weltevio.next.data.payment

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import sg.weltevio.next.data.model.WechatPayParamsDto

class WechatPayManager(
    context: Context,
    private val sessionStore: PaymentSessionStorage
) : PaymentGateway {
    private val applicationContext = context.applicationContext

    override fun launch(
        session: PendingPaymentSession,
        payParams: WechatPayParamsDto
    ): Result<Unit> =
        runCatching {
            validate(payParams)
            val orderOid = requireNotNull(session.orderOid) { "待支付订单号为空" }
            // The session appId must equal the parameters' appid, so a null session appId fails
            // here too.
            require(session.appId == payParams.appid) { "微信支付 AppID 与待支付订单不一致" }

            val wxApi = WXAPIFactory.createWXAPI(
                applicationContext,
                payParams.appid,
                false
            )
            require(wxApi.isWXAppInstalled) { "未安装微信或当前微信版本不支持支付" }
            require(wxApi.registerApp(payParams.appid)) { "微信支付应用注册失败" }

            sessionStore.save(session)

            val payReq = PayReq().apply {
                appId = payParams.appid
                partnerId = payParams.partnerid
                prepayId = payParams.prepayid
                packageValue = payParams.packageValue
                nonceStr = payParams.noncestr
                timeStamp = payParams.timestamp
                sign = payParams.sign
                extData = orderOid
            }
            if (!wxApi.sendReq(payReq)) {
                throw WechatPayLaunchException("无法拉起微信支付")
            }
        }.recoverCatching { throwable ->
            throw throwable as? WechatPayLaunchException
                ?: WechatPayLaunchException(throwable.message ?: "微信支付参数无效", throwable)
        }

    private fun validate(payParams: WechatPayParamsDto) {
        require(payParams.appid.startsWith("wx")) { "微信支付 AppID 无效" }
        require(payParams.partnerid.isNotBlank()) { "微信支付商户号为空" }
        require(payParams.prepayid.isNotBlank()) { "微信预支付单为空" }
        // The package field must be exactly the fixed value Sign=WXPay.
        require(payParams.packageValue == "Sign=WXPay") { "微信支付 package 无效" }
        require(payParams.noncestr.isNotBlank()) { "微信支付随机串为空" }
        require(payParams.timestamp.toLongOrNull() != null) { "微信支付时间戳无效" }
        require(payParams.sign.isNotBlank()) { "微信支付签名为空" }
    }
}
