package sg.weltevio.next.ui.screens

import android.content.Intent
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
