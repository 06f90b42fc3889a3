package sg.weltevio.next.ui.screens

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Shadows.shadowOf
import sg.weltevio.next.NextApplication
import sg.weltevio.next.wxapi.WXPayEntryActivity

/**
 * WeChat on the phone, as far as the pay flow meets it: [install] lets the SDK find the app and
 * hand it the pay request; [answer] is WeChat's callback for an order, sent through the SDK's own
 * channel to the app's WXPayEntryActivity, which is then launched as the system would.
 */
internal object Wechat {
    private val app: NextApplication get() = ApplicationProvider.getApplicationContext()

    fun install() = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                // Where WeChat takes pay requests, as its manifest names it to the SDK.
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        },
    )

    fun answer(orderOid: String, errCode: Int = 0) {
        val response = PayResp().apply {
            extData = orderOid
            this.errCode = errCode
            prepayId = "prepay_$orderOid"
        }
        val bundle = Bundle().also(response::toBundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        shadowOf(app).clearNextStartedActivities()
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://pay"
            this.bundle = bundle
        })
        launchStarted().close()
    }
}
