/*
 * Turns WeChat Pay callbacks into a WechatSdkResult on WechatPayResultBus. Intents from onCreate
 * or onNewIntent go through handleWechatIntent, which builds the SDK handle with the pending
 * session's appId. The SDK then calls onResp, which publishes and finishes. With no session, the
 * activity closes without publishing anything.
 */
package sg.weltevio.next.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import sg.weltevio.next.data.payment.PaymentSessionStore
import sg.weltevio.next.data.payment.PendingPaymentSession
import sg.weltevio.next.data.payment.WechatPayResultBus
import sg.weltevio.next.data.payment.WechatSdkResult

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Lazy because applicationContext is not attached yet when property initializers run.
     */
    private val sessionStore by lazy { PaymentSessionStore(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at this callback rather than the launching one.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent) {
        val session: PendingPaymentSession? = sessionStore.get()
        val appId = session?.appId
        if (appId.isNullOrBlank()) {
            finish()
            return
        }

        val wxApi = WXAPIFactory.createWXAPI(this, appId, false)
        val handled = wxApi.handleIntent(intent, this)
        if (!handled) {
            // Callbacks the SDK cannot parse still publish a result, with -1. The session is
            // non-null here because appId came from it.
            WechatPayResultBus.publish(
                WechatSdkResult(
                    orderOid = session!!.orderOid,
                    errorCode = -1,
                    errorMessage = "无法解析微信支付结果",
                ),
            )
            finish()
        }
    }

    override fun onResp(response: BaseResp?) {
        val payResp = response as? PayResp
        val expectedOrderId = payResp?.extData?.let { sessionStore.getByOrder(it) }?.orderOid
        // True only when extData is non-blank and the store holds a session for that order. For
        // example, a non-PayResp response gives null extData, so -1 and the mismatch message are
        // published.
        val callbackMatchesPendingOrder = !payResp?.extData.isNullOrBlank() && payResp?.extData == expectedOrderId
        WechatPayResultBus.publish(
            WechatSdkResult(
                orderOid = payResp?.extData,
                errorCode = if (callbackMatchesPendingOrder) payResp?.errCode ?: -1 else -1,
                errorMessage = if (callbackMatchesPendingOrder) payResp?.errStr else "微信支付回调订单不匹配",
            ),
        )
        finish()
    }

    override fun onReq(request: BaseReq?) = Unit
}
