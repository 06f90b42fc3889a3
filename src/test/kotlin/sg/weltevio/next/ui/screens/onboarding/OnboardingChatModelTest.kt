/*
 * Drives OnboardingChatModel end to end as a user would, with Retrofit talking HTTP to a
 * BackendStandIn started fresh for each test. Helpers wait for a given panel, then type, pick an
 * option or enter a phone number, and settle keeps the virtual clock moving in small steps while
 * real responses arrive. The cases cover a new user going through the quizzes to a published post,
 * password and code logins after a wrong first try, an under-eighteen exit, and a phone number
 * refused before any request. Results are read from the Finish values passed to onFinish and from
 * the model's public state.
 */
package sg.weltevio.next.ui.screens.onboarding

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Finish
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Message
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Panel
import stub.backend.BackendStandIn

/**
 * The chat onboarding as a user answers it, against the backend stand-in's auth and onboarding
 * endpoints. The model's pauses run on virtual time; its requests are real.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingChatModelTest {
    /**
     * A new instance per test, started in setUp and stopped in tearDown, so no users or codes
     * carry over between tests.
     */
    private val backend = BackendStandIn()
    private lateinit var repository: OnboardingRepository

    @Before
    fun setUp() {
        // Initialised before any test reads or writes its pending token.
        ChatOnboardingStore.init(ApplicationProvider.getApplicationContext())
        val api = Retrofit.Builder()
            .baseUrl(backend.start())
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OnboardingApi::class.java)
        repository = OnboardingRepository(api)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Runs the model (in the background scope) until [done] holds, a fifth of a virtual second at a
     * time, letting real replies arrive in between.
     */
    private fun TestScope.settle(what: String, done: () -> Boolean) {
        // The deadline is wall-clock time, 15 seconds, while each pass moves only virtual time, by
        // 200 ms, so five passes make one virtual second. The 2 ms sleep gives OkHttp's threads
        // real time to deliver replies before the next check.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            testScheduler.advanceTimeBy(200)
            testScheduler.runCurrent()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "never reached: $what" }
            Thread.sleep(2)
        }
    }

    /**
     * Only bot messages with a text body count; the user's own messages and quiz-result or other
     * bodies never match.
     */
    private fun OnboardingChatModel.said(text: String) =
        messages.any { it.role == Message.Role.BOT && (it.body as? Message.Body.Text)?.text?.contains(text) == true }

    private fun TestScope.start(finished: MutableList<Finish>): OnboardingChatModel =
        OnboardingChatModel(backgroundScope, repository) {}.apply {
            onFinish = { finished += it }
            start()
        }

    private fun TestScope.type(model: OnboardingChatModel, text: String) {
        // Waits until the model is not busy, so the draft is never submitted while a previous
        // request is still running.
        settle("an input panel for \"$text\"") { model.panel is Panel.Input && !model.busy }
        model.draft = text
        model.submitDraft()
    }

    private fun TestScope.pick(model: OnboardingChatModel, id: String) {
        // An id may sit in a full option panel or among the quick replies under the input field;
        // either counts.
        settle("option $id") {
            (model.panel as? Panel.Options)?.options?.any { it.id == id } == true ||
                (model.panel as? Panel.Input)?.quick?.any { it.id == id } == true
        }
        // The cast to Panel.Input cannot fail here, since settle only returns once one of the two
        // panels holds the id.
        val options = (model.panel as? Panel.Options)?.options ?: (model.panel as Panel.Input).quick
        model.choose(options.first { it.id == id })
    }

    private fun TestScope.enterPhone(model: OnboardingChatModel, phone: String) {
        type(model, phone)
        // The first number waits on the agreement.
        settle("the agreement sheet") { model.showAgreementSheet }
        model.agreeAndContinue()
    }

    @Test
    fun newUserGoesFromPhoneThroughQuizzesToTheFirstPost() = runTest {
        val finished = mutableListOf<Finish>()
        val model = start(finished)
        pick(model, "new")
        enterPhone(model, "13900000011")
        settle("the code panel") { model.panel is Panel.Code }
        // The code the backend last issued for this number; !! fails the test if none was sent.
        model.codeChanged(backend.lastCode("13900000011")!!)
        type(model, "小满")
        pick(model, "00")
        type(model, "password123")
        settle("the colours") { model.panel == Panel.Colors }
        model.chooseColor(model.colors.first { it.id == "green" })
        pick(model, "F")
        pick(model, "quiz_start")
        // The stand-in's three tag rounds; a skipped one is not counted in the quiz.
        pick(model, "music")
        pick(model, "skip")
        pick(model, "alone")
        settle("the MBTI picker") { model.panel == Panel.Mbti }
        model.chooseMbti("INFP")
        pick(model, "friend")
        pick(model, "invite_skip")
        pick(model, "intro_publish")
        settle("the finish") { finished.isNotEmpty() }

        // Exactly one Finish must be reported, and for a new user it is a published post.
        val published = finished.single() as Finish.Published
        assertTrue(published.diaryOid.isNotBlank())
        assertTrue(published.post.startsWith("我是小满"))
        assertEquals("green", model.accentId)
        assertEquals("INFP", model.mbtiLabel)
        assertTrue(model.messages.any { it.body is Message.Body.QuizResult })
        // The finished session is no longer pending.
        assertEquals(null, ChatOnboardingStore.pendingToken)
    }

    @Test
    fun registeredNumberLogsInWithPasswordAfterAWrongOne() = runTest {
        backend.createUser("13900000012", "password123", "阿远")
        val finished = mutableListOf<Finish>()
        val model = start(finished)
        pick(model, "returning")
        enterPhone(model, "13900000012")
        type(model, "wrong-password")
        settle("the wrong-password reply") { model.said("密码好像不对") }
        type(model, "password123")
        settle("the finish") { finished.isNotEmpty() }

        val login = finished.single() as Finish.LoggedIn
        assertEquals("阿远", login.user.name)
        assertTrue(model.said("欢迎回来，阿远"))
    }

    @Test
    fun loginCodeRejectsAWrongCodeThenLogsIn() = runTest {
        backend.createUser("13900000013", "password123", "小北")
        val finished = mutableListOf<Finish>()
        val model = start(finished)
        pick(model, "new")
        enterPhone(model, "13900000013")
        // A new user's number that is already registered is offered a login.
        pick(model, "code_login")
        settle("the code panel") { model.panel is Panel.Code }
        val code = backend.lastCode("13900000013")!!
        // Any code other than the real one: if the issued code is 111111 the test sends 222222,
        // otherwise it sends 111111.
        model.codeChanged(if (code == "111111") "222222" else "111111")
        settle("the wrong-code reply") { model.said("验证码不对哦") && model.panel is Panel.Code }
        // One rejection makes one shake, and the code field is cleared for the next try.
        assertEquals(1, model.codeShake)
        assertEquals("", model.code)
        model.codeChanged(code)
        settle("the finish") { finished.isNotEmpty() }

        assertEquals("小北", (finished.single() as Finish.LoggedIn).user.name)
    }

    @Test
    fun underEighteenEndsTheChatWithoutAnAccount() = runTest {
        val model = start(mutableListOf())
        pick(model, "new")
        enterPhone(model, "13900000014")
        settle("the code panel") { model.panel is Panel.Code }
        model.codeChanged(backend.lastCode("13900000014")!!)
        type(model, "小七")
        pick(model, "age_none")
        pick(model, "under18")
        pick(model, "minor_yes")
        settle("the goodbye") { model.panel == Panel.Exit }

        assertEquals(null, model.progress)
        // No account is made, yet the pending token stays set, and the backend records the
        // session's stage as minor.
        assertEquals("minor", repository.state(ChatOnboardingStore.pendingToken!!).stage)
    }

    @Test
    fun invalidPhoneIsRefusedWithoutARequest() = runTest {
        val model = start(mutableListOf())
        pick(model, "new")
        enterPhone(model, "28800000014")
        // Refused on the spot, and the number is asked for again.
        settle("the refusal") { model.said("只支持中国大陆手机号") && model.panel is Panel.Input }
        // No code was issued for the number, which shows that no request reached the backend.
        assertEquals(null, backend.lastCode("28800000014"))
    }
}
