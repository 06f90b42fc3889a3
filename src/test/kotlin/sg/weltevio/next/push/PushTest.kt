package sg.weltevio.next.push

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowBuild
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.screens.waitUntilShown
import sg.weltevio.next.ui.start.StandInRule

/** Push as a signed-in user meets it on giving consent at home: the device's token, the permission prompt. */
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
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowBuild.setBrand("HUAWEI")
        ActivityScenario.launch(MainActivity::class.java).use {
            acceptConsent()
            compose.waitUntil(15_000) { serverToken("huawei") != null }
        }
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
            compose.waitForIdle()
            assertFalse(asked(scenario))
        }
    }

    private fun acceptConsent() {
        compose.waitUntilShown(hasText("同意"), 15_000)
        compose.onNodeWithText("同意").performClick()
    }

    private fun serverToken(brand: String): String? = synchronized(backend.store) { backend.store.users[userOid]?.pushTokens?.get(brand) }

    private fun asked(scenario: ActivityScenario<MainActivity>): Boolean {
        var permissions: Array<String>? = null
        scenario.onActivity { permissions = shadowOf(it).lastRequestedPermission?.requestedPermissions }
        return permissions.orEmpty().contains(Manifest.permission.POST_NOTIFICATIONS)
    }
}
