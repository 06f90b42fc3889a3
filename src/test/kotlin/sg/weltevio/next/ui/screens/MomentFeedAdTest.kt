/*
 * Checks whether the feed ad appears under a matched moment for a free account and for a Pro
 * account. Both tests go through openMatchedMoment, which makes two fresh accounts on the backend
 * and signs one in through the app. It then accepts privacy consent and waits for the ad SDK,
 * posts two near-identical diaries so the backend pairs them, loads the moment through
 * diaryRepository and renders MomentDetailScreen as the envelope opens it. Each test then asserts
 * on the moment's ad field and on the ad's close button. The backend is a class rule shared by
 * every test here, so the account counter keeps phone numbers distinct across tests.
 */
package sg.weltevio.next.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.PangleAdManager
import sg.weltevio.next.domain.model.Moment
import stub.backend.BackendStandIn

/** The feed ad under a matched moment: the stand-in decides it for free accounts only. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MomentFeedAdTest {
    /**
     * Hosts the screen under test: setContent renders into its ComponentActivity, whose
     * application is the app under test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aFreeAccountSeesTheFeedAdUnderTheMoment() {
        val moment = openMatchedMoment(pro = false)
        // A free account's moment carries an ad that is marked to show, and its close button must
        // then be drawn.
        assertEquals(true, moment.ad?.shouldShow)
        compose.waitUntilShown(hasContentDescription("关闭广告"), 15_000)
    }

    @Test
    fun aProAccountGetsNoFeedAd() {
        // For Pro the reply carries no ad at all, and after idling no close button exists.
        val moment = openMatchedMoment(pro = true)
        assertNull(moment.ad)
        compose.waitForIdle()
        compose.onAllNodes(hasContentDescription("关闭广告")).assertCountEquals(0)
    }

    /** Signs in with consent given, gets one match from the stand-in and opens it as the envelope does. */
    private fun openMatchedMoment(pro: Boolean): Moment = runBlocking {
        val app = compose.activity.application as NextApplication
        // The counter is shared by all tests in the class because the backend is too. The first
        // call gives 10_000_001, so the phones are 13910000001 and 13710000001, and a second test
        // gets 10_000_002.
        val suffix = 10_000_000 + accounts.incrementAndGet()
        val me = backend.createUser("139$suffix", "password123", "小满")
        val stranger = backend.createUser("137$suffix", "password123", "阿远")
        // Pro is granted on the backend before the app signs in.
        if (pro) backend.grantPro(me.oid)
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        // Consent is accepted before the wait, and each check idles the main looper until
        // PangleAdManager reports the SDK ready.
        app.acceptPrivacyConsent()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            PangleAdManager.isSdkReady()
        }
        // The stranger posts first and the signed-in user second, with content close enough for
        // the backend to match them.
        backend.request(stranger.token, "POST", "api/v1/diary/create/", mapOf("content" to "今天在海边看日落，风很大，心情很好"))
        backend.request(me.token, "POST", "api/v1/diary/create/", mapOf("content" to "今天去海边看日落，心情很好"))
        // Fetches moments into the repository; allMoments' first emission is read and its first
        // moment is taken as the only match.
        app.diaryRepository.listMomentsV2().getOrThrow()
        val moment = app.diaryRepository.allMoments.first().first()
        compose.setContent {
            MomentDetailScreen(
                moments = listOf(moment),
                initialMomentOid = moment.oid,
                diaryRepository = app.diaryRepository,
                chatRepository = app.chatRepository,
                stickerRepository = app.stickerRepository,
                onBack = {},
                onMomentAction = { _, _ -> },
                onMomentsRead = {},
                onNavigate = {},
                openedFromEnvelope = true,
            )
        }
        // The matched diary's text on screen shows the detail has loaded; the !! throws if the
        // moment came back without a match.
        compose.waitUntilShown(hasText(moment.matched_diary_content!!), 15_000)
        moment
    }

    companion object {
        /**
         * JvmField exposes the rule as a static field, which JUnit needs to see a ClassRule, so
         * one backend serves every test in the class.
         */
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = AtomicInteger()
    }
}
