package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

/** A signed-in user of the stand-in, and a way to open one settings page as the app does. */
internal class SignedInUser(backend: BackendStandIn, phone: String) {
    val app: NextApplication = ApplicationProvider.getApplicationContext()
    val oid: String = backend.createUser(phone, "password123", "小满").oid
    val token: String = runBlocking {
        app.authRepository.login(phone, "password123").getOrThrow()
        app.userStore.session.first()!!.token
    }

    fun open(page: SettingsPageActivity.Page): ActivityScenario<SettingsPageActivity> =
        ActivityScenario.launch(
            Intent(app, SettingsPageActivity::class.java).putExtra("extra_settings_page", page.name)
        )
}

/**
 * Opens the settings hub as 我的's settings button opens it (HomeScreenTest follows that tap), taps
 * its [row] and opens the page that the row started. The hub is closed again, so that nothing of it
 * is left running once the test closes the page.
 */
internal fun ComposeTestRule.openFromSettings(user: SignedInUser, row: String): ActivityScenario<Activity> {
    user.open(SettingsPageActivity.Page.ROOT).use {
        waitUntilShown(hasText(row), 10_000)
        onNodeWithText(row).performScrollTo().performClick()
    }
    return launchStarted()
}
