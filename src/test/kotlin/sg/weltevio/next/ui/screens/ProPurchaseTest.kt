package sg.weltevio.next.ui.screens

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/** Buying Pro from the Pro page against the stand-in: the order stays unpaid until the stand-in pays it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class ProPurchaseTest {
    // Effects run on the main thread as in the app, so their toasts after a network reply work.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private lateinit var app: NextApplication
    private lateinit var me: BackendStandIn.Account

    @Before
    fun signIn() = runBlocking<Unit> {
        app = ApplicationProvider.getApplicationContext()
        val phone = "1390000${2000 + accounts.incrementAndGet()}"
        me = backend.createUser(phone, "password123", "小满")
        app.authRepository.login(phone, "password123").getOrThrow()
    }

    @Test
    fun aPurchaseLeavesAnUnpaidOrderAndProComesOnlyOnceTheOrderIsPaid() {
        val intent = Intent(app, ProActivity::class.java).putExtra("membership_entry_source", "profile_header")
        ActivityScenario.launch<ProActivity>(intent).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("支付 ¥18"), 10_000)
            compose.onNodeWithText("尚未开通 Pro").assertExists()
            compose.onNodeWithText("支付 ¥18").performClick()
            compose.onNodeWithText("确认开通 · ¥18").performClick()

            // The app cannot pay by itself: the order is created and stays unpaid, the user not Pro.
            compose.waitUntil(10_000) { orders().isNotEmpty() }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("支付 ¥18")).fetchSemanticsNodes().isNotEmpty() }
            val order = orders().single()
            assertEquals("pro_month" to "PENDING", order)
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            compose.onNodeWithText("尚未开通 Pro").assertExists()
            assertFalse(runBlocking { app.userStore.user.first() }!!.isPro)

            val orderOid = backend.request(me.token, "GET", "api/v1/payment-orders/")
                .getAsJsonObject("data").getAsJsonArray("orders").single().asJsonObject.get("oid").asString
            backend.markOrderPaid(orderOid)

            // Each return to the page reloads the status in the view model's scope (main looper);
            // a return while the last reload still runs skips its own, so the user comes back
            // until the paid order shows.
            compose.waitUntil(10_000) {
                scenario.moveToState(Lifecycle.State.CREATED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasText("到期时间", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            assertTrue(runBlocking { app.userStore.user.first() }!!.isPro)
        }
    }

    /** The user's orders on the stand-in, as sku to status. */
    private fun orders(): List<Pair<String, String>> =
        backend.request(me.token, "GET", "api/v1/payment-orders/")
            .getAsJsonObject("data").getAsJsonArray("orders")
            .map { it.asJsonObject.let { o -> o.get("sku").asString to o.get("status").asString } }

    companion object {
        // Started before the rules run: the compose rule may create the application, and the
        // application builds some clients with the server address it finds then.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = java.util.concurrent.atomic.AtomicInteger()
    }
}
