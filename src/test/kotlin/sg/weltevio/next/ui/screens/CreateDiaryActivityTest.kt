package sg.weltevio.next.ui.screens

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.DiaryDraftStore
import stub.backend.BackendStandIn

/** The composer as the home write button opens it: write, publish, leave and come back. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class CreateDiaryActivityTest {
    private val backend = BackendStandIn()
    // Effects resume on the main thread after a reply, as on a device (publishing toasts).
    private val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    // The stand-in is up before the compose rule brings up NextApplication, which builds its APIs
    // against it.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            backend.start()
        }

        override fun after() = backend.stop()
    }).around(compose)

    private lateinit var app: NextApplication
    private lateinit var ownerOid: String

    @Before
    fun signIn() = runBlocking {
        app = ApplicationProvider.getApplicationContext()
        ownerOid = backend.createUser("13800000031", "password1", "Ann").oid
        app.authRepository.login("13800000031", "password1").getOrThrow()
        Unit
    }

    private fun openComposer(): ActivityScenario<CreateDiaryActivity> {
        val intent = CreateDiaryActivity.createIntent(
            app, ComposerLaunchStyle.CLASSIC, ComposerSourceBounds(0f, 0f, 1f, 1f), ""
        )
        val scenario = ActivityScenario.launchActivityForResult<CreateDiaryActivity>(intent)
        // The editor takes input once its draft is restored and the entry transition has ended.
        compose.waitUntilExactlyOneExists(hasSetTextAction(), 15_000)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("发布")).fetchSemanticsNodes().size == 1 }
        return scenario
    }

    /**
     * The composer finishes itself once its closing transition has run. Robolectric has no system
     * to destroy a finished activity: the wait ends at finish() (run on the main looper), and a
     * test that goes on closes the scenario as the system would.
     */
    private fun ComposeTestRule.waitUntilFinished(scenario: ActivityScenario<*>) = waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        finishing
    }

    @Test
    fun writtenDiaryIsPublishedAndTheComposerClosesWithTheResult() = runBlocking {
        val scenario = openComposer()
        compose.onNode(hasSetTextAction()).performTextInput("今天的风很轻")
        compose.onNodeWithText("发布").performClick()

        compose.waitUntilFinished(scenario)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertTrue(scenario.result.resultData.getBooleanExtra(CreateDiaryActivity.EXTRA_SAVED, false))
        val diaries = app.diaryRepository.refreshOwnDiaries().getOrThrow().diaries
        assertEquals(listOf("今天的风很轻"), diaries.map { it.content })
        // The published draft leaves the local store.
        assertTrue(DiaryDraftStore(app, ownerOid).listDrafts().isEmpty())
    }

    @Test
    fun draftIsKeptWhenTheComposerIsLeftAndReopened() {
        val first = openComposer()
        compose.onNode(hasSetTextAction()).performTextInput("还没写完的一句话")
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitUntilFinished(first)
        first.close()

        openComposer()
        compose.waitUntilExactlyOneExists(hasText("还没写完的一句话"), 15_000)
        assertEquals(listOf("还没写完的一句话"), DiaryDraftStore(app, ownerOid).listDrafts().map { it.draft.content })
    }
}
