/*
 * Renders OnboardingChatScreen inside a compose rule and walks its first steps by tapping and
 * typing: the new-user choice, a phone number, the agreement sheet, then the code view. A
 * RuleChain registers ComponentActivity with Robolectric's package manager before the compose rule
 * launches it. Each test gets its own backend and OnboardingRepository. Success is judged by the
 * code-view text appearing and by the backend holding a code for the number.
 */
package sg.weltevio.next.ui.screens.onboarding

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.local.ChatOnboardingStore
import stub.backend.BackendStandIn

/** The onboarding chat screen as a first-time user meets it: welcome, phone, agreement, code. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class OnboardingChatScreenTest {
    /**
     * createComposeRule launches a ComponentActivity to host the content, hence the registration
     * below.
     */
    private val compose = createComposeRule()

    /** The app's manifest names no ComponentActivity, which the compose rule starts. */
    private val componentActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    /**
     * Order matters: the outer rule registers the activity before the inner compose rule tries to
     * start it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(componentActivity).around(compose)

    private val backend = BackendStandIn()
    private lateinit var repository: OnboardingRepository

    @Before
    fun setUp() {
        ChatOnboardingStore.init(ApplicationProvider.getApplicationContext())
        // The repository talks to this test's backend over real HTTP through Retrofit and Gson.
        repository = OnboardingRepository(
            Retrofit.Builder()
                .baseUrl(backend.start())
                .client(OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OnboardingApi::class.java)
        )
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun firstTimeUserGetsACodeForTheirNumber() {
        // The finish callback does nothing; this test stops at the code step.
        compose.setContent { OnboardingChatScreen(repository) { _, _ -> } }

        compose.waitUntilAtLeastOneExists(hasText("第一次来"), 15_000)
        compose.onNodeWithText("第一次来").performClick()
        compose.waitUntilAtLeastOneExists(hasText("输入手机号"), 15_000)
        compose.onNodeWithText("输入手机号").performTextInput("13900000021")
        compose.onNodeWithText("发送").performClick()
        // The number goes out only once the agreement is accepted.
        compose.waitUntilAtLeastOneExists(hasText("同意并继续"), 5_000)
        compose.onNodeWithText("同意并继续").performClick()

        // Waits up to 15 seconds for the code step; the backend must then hold a code for the
        // number.
        compose.waitUntilAtLeastOneExists(hasText("收不到验证码？"), 15_000)
        assertNotNull(backend.lastCode("13900000021"))
    }
}
