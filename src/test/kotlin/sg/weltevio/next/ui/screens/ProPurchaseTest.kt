package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.payment.WechatPayResultBus
import sg.weltevio.next.data.payment.WechatSdkResult
import sg.weltevio.next.ui.start.StandInRule
import stub.backend.BackendStandIn

/**
 * The Pro page as the Pro button of 我的 opens it, and the booster store, for a signed-in user with
 * WeChat installed, against the stand-in: orders stay unpaid until the stand-in pays them. One test
 * a class: each starts the app from scratch.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
// WeChat's SDK ships classes without the stack map frames a JVM verifies: Robolectric rewrites them.
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.tencent.mm.opensdk"])
abstract class PurchasePageTest {
    private val standIn = StandInRule(onboardingChat = false)
    protected val backend get() = standIn.backend
    protected val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    protected lateinit var app: NextApplication
    protected lateinit var me: BackendStandIn.Account
    protected lateinit var page: ActivityScenario<Activity>

    @Before
    fun signIn() = runBlocking<Unit> {
        app = ApplicationProvider.getApplicationContext()
        me = backend.createUser("13900002001", "password123", "小满")
        app.authRepository.login("13900002001", "password123").getOrThrow()
        Wechat.install()
    }

    /** Opens the Pro page from 我的 and confirms the monthly plan; returns the order WeChat was asked to pay. */
    protected fun payMonthlyFromTheProButton(): String {
        page = compose.openFromProfile(hasText("PRO"))
        compose.waitUntilShown(hasText("支付 ¥18"), 10_000)
        compose.onNodeWithText("支付 ¥18").performClick()
        compose.onNodeWithText("确认开通 · ¥18").performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            orders().isNotEmpty() && app.paymentSessionStore.get()?.orderOid != null
        }
        return app.paymentSessionStore.get()!!.orderOid!!
    }

    /** The user's orders on the stand-in, as sku to status. */
    protected fun orders(): List<Pair<String, String>> =
        backend.request(me.token, "GET", "api/v1/payment-orders/")
            .getAsJsonObject("data").getAsJsonArray("orders")
            .map { it.asJsonObject.let { o -> o.get("sku").asString to o.get("status").asString } }
}

class ProPurchaseTest : PurchasePageTest() {
    @Test
    fun anOrderStaysUnpaidUntilPaidThenCompletesAndIsListed() {
        val order = payMonthlyFromTheProButton()
        // The app cannot pay by itself: the order stays unpaid and the user is not Pro.
        assertEquals("pro_month" to "PENDING", orders().single())
        assertFalse(runBlocking { app.userStore.user.first() }!!.isPro)
        compose.onNodeWithText("尚未开通 Pro").assertExists()

        backend.markOrderPaid(order)
        Wechat.answer(order)
        compose.waitUntilShown(hasText("开通成功"), 10_000)
        compose.onNodeWithText("订单号：$order", substring = true).assertExists()
        compose.onNodeWithText("复制订单号").performClick()
        assertEquals(order, clipboard())

        // The page reloads the membership; the history lists the paid order under the same number.
        compose.waitUntilShown(hasText("到期时间", substring = true), 10_000)
        assertTrue(runBlocking { app.userStore.user.first() }!!.isPro)
        compose.onNodeWithText("购买记录").performClick()
        compose.waitUntilShown(hasText("订单号 $order", substring = true), 10_000)
    }

    private fun clipboard(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
}

class ProPaymentResumeTest : PurchasePageTest() {
    @Test
    fun aPaymentInterruptedByLeavingThePageIsConfirmedOnTheNextVisit() {
        val order = payMonthlyFromTheProButton()
        var opened: Intent? = null
        page.onActivity { opened = it.intent }
        // The page is closed while WeChat pays, so WeChat's answer finds nobody.
        page.close()
        backend.markOrderPaid(order)

        // The Pro button opens the page again.
        ActivityScenario.launch<Activity>(opened)
        compose.waitUntilShown(hasText("开通成功"), 10_000)
        compose.onNodeWithText("订单号：$order", substring = true).assertExists()
    }
}

class WechatCallbackTest : PurchasePageTest() {
    @Test
    fun wechatsAnswerForAnotherOrderIsRefused() {
        val results = mutableListOf<WechatSdkResult>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { WechatPayResultBus.events.toList(results) }
        payMonthlyFromTheProButton()
        // Another user's order, paid: its answer must not complete this purchase.
        val other = backend.createUser("13900002002", "password123", "阿远")
        val otherOrder = backend.request(other.token, "POST", "api/v1/payment-orders/", mapOf("sku" to "pro_month", "client_request_id" to "other"))
            .getAsJsonObject("data").getAsJsonObject("order").get("oid").asString
        backend.markOrderPaid(otherOrder)

        Wechat.answer(otherOrder)
        collector.cancel()
        assertEquals(listOf(WechatSdkResult(otherOrder, -1, "微信支付回调订单不匹配")), results)
        compose.onNodeWithText("开通成功").assertDoesNotExist()
        assertEquals("pro_month" to "PENDING", orders().single())
    }
}

class BoosterStoreTest : PurchasePageTest() {
    @Test
    fun aPaidPackIsDeliveredAndItsBalanceShown() {
        // The store opens as the pull-quota sheet's "商店" opens it, from the activity below.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { StoreActivity.open(it, resourceType = "PULL") }
        launchStarted()
        compose.waitUntilShown(hasText("支付 ¥6"), 10_000)
        compose.onNodeWithText("支付 ¥6").performClick()
        compose.onNodeWithText("确认购买 · ¥6").performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            app.paymentSessionStore.get()?.orderOid != null
        }
        val order = app.paymentSessionStore.get()!!.orderOid!!
        assertEquals("pull_10" to "PENDING", orders().single())

        backend.markOrderPaid(order)
        Wechat.answer(order)
        compose.waitUntilShown(hasText("订单 $order 已支付，积分正在自动入账。"), 10_000)
        compose.onNodeWithText("关闭").performClick()
        // The reloaded store shows the balance the stand-in now holds.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("剩余次数"))
        compose.waitUntilShown(hasText("拉一拉"), 10_000)
        compose.onNodeWithText("10").assertExists()
    }
}
