package sg.weltevio.next.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStandIn

/** Logging out from the settings drawer. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsLogoutTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var user: SignedInUser

    @Before
    fun signIn() {
        user = SignedInUser(backend, "13800000032")
    }

    @Test
    fun logoutEndsTheSessionAndLeavesSettings() {
        var settings: SettingsPageActivity? = null
        user.open(SettingsPageActivity.Page.ROOT).onActivity { settings = it }
        compose.waitUntilAtLeastOneExists(hasText("登出"), 10_000)

        compose.onNodeWithText("登出").performScrollTo().performClick()

        // The home below reacts to the cleared session with the logged-out start.
        compose.waitUntil(15_000) { runBlocking { user.app.userStore.session.first() } == null }
        compose.waitUntil(5_000) { settings!!.isFinishing }
        runBlocking { assertNull(user.app.userStore.user.first()) }
        // The server no longer knows the old token.
        assertNotEquals(0, backend.request(user.token, "POST", "api/v1/user/info/").get("code").asInt)
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
