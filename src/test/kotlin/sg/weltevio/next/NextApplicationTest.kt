/*
 * Runs NextApplication under Robolectric the way its manifest creates it, with a BackendStandIn
 * server started before each test so that the app's repositories talk to that server. Each test
 * reaches the app through the application object, drives repositories or a
 * FeedbackDiagnosticsStore directly, and checks what they stored. The server is stopped after each
 * test.
 */
package sg.weltevio.next

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import stub.backend.BackendStandIn

/** The app as its manifest starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NextApplicationTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server.
     */
    private val backend = BackendStandIn()
    private lateinit var app: NextApplication

    // The stand-in sets next.server before the application exists, so onCreate builds every API
    // against it.
    @Before
    fun start() {
        backend.start()
        // With LazyApplication on, this first call is what creates the application, so it has to
        // come after backend.start().
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun onCreateBuildsEveryRepositoryAgainstTheStandIn() = runBlocking {
        listOf(
            app.authRepository, app.diaryRepository, app.diaryDraftSyncCoordinator, app.chatRepository,
            app.productFeedbackRepository, app.friendRepository, app.pushRepository, app.sseManager,
            app.stickerRepository, app.onboardingRepository, app.adConfigRepository,
            app.commerceRepository, app.paymentGateway, app.pullSignalUploader,
        ).forEach(::assertNotNull)

        // An unknown number must come back as a new user, and the check must also make the server
        // log a code for that number.
        assertEquals("NEW_USER", app.authRepository.checkPhone("13800000011").getOrThrow())
        assertNotNull(backend.lastCode("13800000011"))
    }

    @Test
    fun loginSavesTheSessionAndLogoutClearsItWithTheAccountState() = runBlocking {
        // The account is created on the server directly, without going through the app.
        val account = backend.createUser("13800000012", "password123", "小满")
        // A refused login must leave no session behind.
        assertTrue(app.authRepository.login("13800000012", "wrong-password").isFailure)
        assertNull(app.userStore.session.first())

        assertEquals(account.oid, app.authRepository.login("13800000012", "password123").getOrThrow().oid)
        assertEquals(account.oid, app.userStore.session.first()?.userOid)
        assertTrue(app.authRepository.isLoggedIn.first())
        // A breadcrumb and the youth-mode flag are set before logout, so the test can see which
        // state logout clears and which it keeps.
        app.feedbackDiagnosticsStore.record("screen", "home")
        app.authRepository.setYouthModeEnabled(true)

        app.authRepository.logout()

        assertNull(app.userStore.session.first())
        assertNull(app.userStore.user.first())
        assertFalse(app.authRepository.isLoggedIn.first())
        // Youth mode outlives logout, while the session and the user are gone.
        assertTrue(app.userStore.youthModeEnabled.first())
        // The account's breadcrumbs are cleared; the logout's own outcome is recorded afterwards.
        val breadcrumbs = app.feedbackDiagnosticsStore.snapshot()
        assertTrue(breadcrumbs.none { it.name == "home" })
        assertEquals("success", breadcrumbs.single { it.name == "logout_remote_completed" }.result)
    }

    @Test
    fun crashReportsKeepFramesWithoutMessagesAndStayWithTheirAccount() {
        // This is a second store over the same context, not the instance the app holds.
        val store = FeedbackDiagnosticsStore(app)
        store.updateCrashAccount("u1")
        // The message carries a phone number. The report must keep the stack frames but not that
        // text.
        store.recordUnhandledException(IllegalStateException("call 13800000013"))

        val report = store.crashReportsSnapshot("u1").single()
        assertEquals("java.lang.IllegalStateException", report.exceptionType)
        // Reports are tied to the account set before the crash. Reading as u1 gives matched, and
        // reading as u2 finds nothing.
        assertEquals("matched", report.accountScope)
        assertTrue(report.stack.lines().any { it.startsWith("at ") })
        assertFalse(report.stack.contains("13800000013"))
        assertTrue(store.crashReportsSnapshot("u2").isEmpty())
    }
}
