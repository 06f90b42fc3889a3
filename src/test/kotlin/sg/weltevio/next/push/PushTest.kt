/*
 * Each test signs in a fresh account on the StandInRule backend, then launches MainActivity or
 * hands messages to the vendor push entry points. Results are read from the backend store, the
 * backend request log, ShadowLog tags and the activity's last permission request. The consent step
 * is accepted by clicking the button labelled with its text.
 */
package sg.weltevio.next.push

import android.Manifest
import android.app.Service
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.mode.DataMessage
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.push.HmsMessaging
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.screens.waitUntilShown
import sg.weltevio.next.ui.start.StandInRule

/** Push as a signed-in user meets it: the device's token on giving consent at home, the permission prompt, messages. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class PushTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()
    private lateinit var app: NextApplication
    private lateinit var userOid: String

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun signIn() {
        userOid = backend.createUser("13800000071", "password123", "小满").oid
        app = ApplicationProvider.getApplicationContext()
        runBlocking { app.authRepository.login("13800000071", "password123").getOrThrow() }
    }

    @Test
    fun aHuaweiDeviceUploadsItsTokenOnceConsentIsGiven() {
        // Robolectric's Build values make the app see a device of this manufacturer and brand, so
        // the token is stored under the "huawei" key.
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowBuild.setBrand("HUAWEI")
        ActivityScenario.launch(MainActivity::class.java).use {
            acceptConsent()
            compose.waitUntil(15_000) { serverToken("huawei") != null }
        }
        // The server holds the same token the app saved locally.
        assertEquals(runBlocking { app.userStore.getPushToken("huawei") }, serverToken("huawei"))
    }

    @Test
    fun homeAsksForTheNotificationPermissionOnlyOnce() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            acceptConsent()
            compose.waitUntil(15_000) { asked(scenario) }
            assertTrue(NotificationPermissionPromptStore.hasRequested(app))
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Home reads the push preferences again, then finds the prompt already asked.
            compose.waitUntil(15_000) { backend.log.count { it.startsWith("GET /api/v1/push/preferences") } == 2 }
            // Lets any pending work run, so a prompt issued by home would already show in asked.
            compose.waitForIdle()
            assertFalse(asked(scenario))
        }
    }

    @Test
    fun eachVendorsMessageReachesTheAppsPushService() {
        HmsMessaging.getInstance(app).deliverMessage("hms-hello")
        HonorPushClient.getInstance().deliverMessage(app, "honor-hello")
        HeytapPushManager.deliverMessage(app, DataMessage("oppo-1", "标题", "oppo-hello"))
        MiPushClient.deliverMessage(app, MiPushMessage("mi-1", "mi-hello"))
        // The system's part: each started service runs as the manifest resolves it; the broadcast lands.
        val shadowApp = shadowOf(app)
        // Drains every service started so far. Each intent is resolved through the package
        // manager, which picks the class, and that service is then created and started.
        generateSequence { shadowApp.nextStartedService }.forEach { intent ->
            val service = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
            Robolectric.buildService(service.asSubclass(Service::class.java), intent).create().startCommand(0, 1)
        }
        // Runs work posted to the main looper, including the broadcast.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(logged("HuaweiPushService", "Message received: hms-hello"))
        assertTrue(logged("HonorPushService", "Message received: honor-hello"))
        assertTrue(logged("OppoPushService", "content=oppo-hello"))
        assertTrue(logged("XiaomiPushReceiver", "Pass-through message received"))
    }

    /**
     * Matches by substring inside any message logged under the tag.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    private fun acceptConsent() {
        compose.waitUntilShown(hasText("同意"), 15_000)
        compose.onNodeWithText("同意").performClick()
    }

    /**
     * The backend store is read under its own lock.
     */
    private fun serverToken(brand: String): String? = synchronized(backend.store) { backend.store.users[userOid]?.pushTokens?.get(brand) }

    private fun asked(scenario: ActivityScenario<MainActivity>): Boolean {
        var permissions: Array<String>? = null
        // lastRequestedPermission is null when nothing was asked, and orEmpty then makes the
        // result false.
        scenario.onActivity { permissions = shadowOf(it).lastRequestedPermission?.requestedPermissions }
        return permissions.orEmpty().contains(Manifest.permission.POST_NOTIFICATIONS)
    }
}
