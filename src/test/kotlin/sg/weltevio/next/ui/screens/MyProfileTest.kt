package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.AvatarFrameCatalog
import sg.weltevio.next.ui.components.AvatarFrameCategory
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.ui.start.StandInRule
import stub.backend.solidPng

/**
 * The 我的 tab as a signed-in user reaches it from the app's start, and what it opens: the profile
 * editor, the avatar and its frames, free Pro's invitation; and the profile page's invite code.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
// A phone screen that holds the editor sheet and the frame grid; on w411dp-h891dp a Compose Dialog
// holding a Material3 OutlinedTextField never gets idle under Robolectric (the editor sheet holds two).
@Config(qualifiers = "w360dp-h640dp", shadows = [ReplyThreadToasts::class])
class MyProfileTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    // The rule's default effect context, as for the start: the profile's Room queries keep off the
    // main thread (StandInRule answers lifecycle's main-thread check).
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private lateinit var app: NextApplication
    private lateinit var oid: String

    @Before
    fun signIn() {
        app = ApplicationProvider.getApplicationContext()
        oid = backend.createUser("13800000081", "password123", "小满").oid
    }

    private fun login() = runBlocking { app.authRepository.login("13800000081", "password123").getOrThrow() }

    /** Starts the app, accepts the privacy prompt and usage help, and opens the 我的 tab. */
    private fun openMyTab(): ActivityScenario<MainActivity> {
        login()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilAtLeastOneExists(hasText("同意"), 15_000)
        compose.onNodeWithText("同意").performClick()
        compose.waitUntilAtLeastOneExists(hasText("使用帮助"), 15_000)
        compose.onNodeWithText("知道了").performClick()
        compose.waitUntilAtLeastOneExists(hasText("我的"), 15_000)
        compose.onNodeWithText("我的").performClick()
        compose.waitUntilAtLeastOneExists(hasText("小满"), 15_000)
        return scenario
    }

    /** The activity [scenario] started last, launched as the system would; [scenario] then closes. */
    private inline fun <reified A : Activity> follow(scenario: ActivityScenario<*>): ActivityScenario<A> {
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        assertEquals(A::class.java.name, started?.component?.className)
        return ActivityScenario.launch<A>(started!!).also { scenario.close() }
    }

    /** Answers the image picker that [scenario] opened with one picture. */
    private fun pickImage(scenario: ActivityScenario<*>, color: Int) {
        val file = File(app.cacheDir, "picked-$color.png").apply { writeBytes(solidPng(32, color)) }
        val media = LocalMedia(1, Uri.fromFile(file), file.name, "image/png", 0, file.length())
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivityForResult
            assertEquals(ImagePickerActivity::class.java.name, opened.intent.component?.className)
            val result = Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_RESULT_MEDIA, arrayListOf(media))
            shadowOf(it).receiveResult(opened.intent, Activity.RESULT_OK, result)
        }
    }

    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    private fun user() = synchronized(backend.store) { backend.store.users.getValue(oid) }

    @Test
    fun nameAndMottoAreEdited_evenWithAFrameKeptFromAnEndedPro() {
        // A frame worn while Pro stays on the account after Pro ends; the editor resends it.
        user().avatarFrameId = AvatarFrameCatalog.inCategory(AvatarFrameCategory.PLAYFUL).first().id
        openMyTab().use {
            compose.onNodeWithText("编辑个性签名").performClick()
            compose.waitUntilAtLeastOneExists(hasText("编辑个人资料"), 15_000)
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("阿满")
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("慢慢写，慢慢活")
            compose.onNodeWithText("保存修改").performClick()

            // Checked on the stand-in and the account the app keeps: the closing sheet, with its text
            // fields, does not always get idle under Robolectric for the screen to be read again.
            compose.waitUntil(15_000) { user().name == "阿满" && user().description == "慢慢写，慢慢活" }
            compose.waitUntil(15_000) { app.authRepository.getCachedCurrentUser()?.motto == "慢慢写，慢慢活" }
        }
    }

    @Test
    fun anAvatarPickedFromTheAvatarViewIsUploaded() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        openMyTab().use { main ->
            compose.onNodeWithText("小").performClick()
            compose.onNodeWithText("更换头像").performClick()
            pickImage(main, 0xFF87CEEB.toInt())
            compose.waitUntil(15_000) { user().avatarPath != null }
            // The account kept on the device shows the stand-in's new picture.
            compose.waitUntil(15_000) { app.authRepository.getCachedCurrentUser()?.avatarPath == user().avatarPath }
        }
    }

    @Test
    fun aFrameSendsAFreeUserToPro_andAProUserWearsIt() {
        val main = openMyTab()
        compose.onNodeWithText("小").performClick()
        compose.onNodeWithText("我的头像框").performClick()
        follow<AvatarFramePickerActivity>(main).use { picker ->
            val frame = AvatarFrameCatalog.inCategory(AvatarFrameCategory.PLAYFUL).first()
            compose.waitUntilAtLeastOneExists(hasText(frame.name), 15_000)
            compose.onNodeWithText(frame.name).performClick()
            compose.onNodeWithText("解锁后使用所选头像框").performClick()
            picker.onActivity {
                val pro = shadowOf(it).nextStartedActivity
                assertEquals(ProActivity::class.java.name, pro.component?.className)
                assertEquals("avatar_frame", pro.getStringExtra("membership_entry_source"))
            }
            assertNull(user().avatarFrameId)

            // Once Pro, the account's entitlement lets the same pick be worn.
            backend.grantPro(oid)
            runBlocking { app.authRepository.userInfo(forceRefresh = true).getOrThrow() }
            compose.onNode(hasText(frame.name) and hasContentDescription("已选择")).performClick()
            compose.onNodeWithText("应用头像框").performClick()
            compose.waitUntil(15_000) { user().avatarFrameId == frame.id }
        }
    }

    @Test
    fun theInvitationShowsTheRewardsBothSidesGotAndCopiesTheCode() {
        val code = user().inviteCode
        val friend = "13800000082"
        backend.request(null, "POST", "api/v1/auth/phone/check/", mapOf("phone" to friend))
        val token = backend.request(null, "POST", "api/v1/auth/phone/verify_code/", mapOf("phone" to friend, "code" to backend.lastCode(friend)))
            .getAsJsonObject("data").get("token").asString
        backend.request(token, "POST", "api/v1/auth/signup/", mapOf("name" to "阿远", "password" to "password123", "invite_code" to code))
        val invitee = synchronized(backend.store) { backend.store.userByPhone(friend)!! }
        assertEquals(true to true, user().isPro() to invitee.isPro())

        val main = openMyTab()
        compose.onNodeWithContentDescription("免费拿 Pro").performClick()
        val freePro = follow<FreeProActivity>(main)
        compose.waitUntilAtLeastOneExists(hasScrollToNodeAction(), 15_000)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("邀请朋友，得 30 天 Pro"))
        compose.onNodeWithText("邀请朋友，得 30 天 Pro").performClick()
        follow<InvitationActivity>(freePro).use {
            // The page's list, not the carousel of suggested posts in it.
            val page = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
            compose.waitUntilAtLeastOneExists(page, 15_000)
            compose.onNode(page).performScrollToNode(hasText("邀请记录"))
            compose.onNodeWithText("邀请记录").performClick()
            compose.onNode(page).performScrollToNode(hasText("只复制邀请码"))
            compose.waitUntilAtLeastOneExists(hasText("成功邀请 1 人 · 累计获得 30 天 Pro"), 15_000)
            compose.onNodeWithText("+30 天").assertExists()
            compose.onNodeWithText("只复制邀请码").performClick()
            assertEquals(code, clipboardText())
        }
    }

    @Test
    fun theProfilePagesInviteCodeChipShowsTheCodeToCopy() {
        login()
        ActivityScenario.launch(ProfileActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("邀请码"), 15_000)
            compose.onNodeWithText("邀请码").performClick()
            compose.waitUntilAtLeastOneExists(hasText(user().inviteCode), 15_000)
            compose.onNodeWithText("复制").performClick()
        }
        assertEquals(user().inviteCode, clipboardText())
    }
}
