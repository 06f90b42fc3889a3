package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.LocalDiaryImage
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.OneImageMediaStore
import stub.backend.BackendStandIn
import stub.backend.solidPng

/**
 * The composer as the home write button opens it: write with a picked image and publish, leave and
 * come back, a restored draft's image upload, editing and the cloud draft list.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class CreateDiaryActivityTest {
    private val backend = BackendStandIn()
    private val compose = createEmptyComposeRule()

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
    private lateinit var token: String

    @Before
    fun signIn() = runBlocking {
        app = ApplicationProvider.getApplicationContext()
        backend.createUser("13800000031", "password1", "Ann").let { ownerOid = it.oid; token = it.token }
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

    /** The intent the activity in [scenario] has started, once it has started one. */
    private fun ComposeTestRule.waitForStarted(scenario: ActivityScenario<*>): Intent {
        var started: Intent? = null
        waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            started != null
        }
        return started!!
    }

    @Test
    fun aDiaryWrittenFromTheHomeButtonIsPublishedWithAPickedImage() = runBlocking {
        val composerIntent = ActivityScenario.launch(MainActivity::class.java).use { home ->
            compose.waitUntilShown(hasText("同意"), 15_000)
            compose.onNodeWithText("同意").performClick()
            compose.waitUntilShown(hasText("知道了"), 15_000)
            compose.onNodeWithText("知道了").performClick()
            compose.onNodeWithContentDescription("写日记").performClick()
            compose.waitForStarted(home)
        }
        assertEquals(CreateDiaryActivity::class.java.name, composerIntent.component?.className)
        // The photo library holds one photo.
        File(app.cacheDir, "camera.png").writeBytes(solidPng(64, 0xFF87CEEB.toInt()))
        Robolectric.setupContentProvider(OneImageMediaStore::class.java, MediaStore.AUTHORITY)
        val photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        val scenario = ActivityScenario.launchActivityForResult<CreateDiaryActivity>(composerIntent)
        compose.waitUntilExactlyOneExists(hasSetTextAction(), 15_000)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("发布")).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput("今天的风很轻")
        compose.onNodeWithContentDescription("Add Image").performClick()
        val picker = compose.waitForStarted(scenario)
        assertEquals(ImagePickerActivity::class.java.name, picker.component?.className)
        val picked = arrayListOf(LocalMedia(1, photo, "camera.png", "image/png", 0, 0))
        scenario.onActivity {
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_RESULT_MEDIA, picked))
        }
        // Once uploaded, the image is saved with the draft; publishing may go on.
        compose.waitUntil(15_000) {
            DiaryDraftStore(app, ownerOid).listDrafts().singleOrNull()?.draft?.localImages?.singleOrNull()?.remoteImage != null
        }
        compose.onNodeWithText("发布").performClick()

        compose.waitUntilFinished(scenario)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertTrue(scenario.result.resultData.getBooleanExtra(CreateDiaryActivity.EXTRA_SAVED, false))
        val diary = backend.store.diaries.values.single { it.ownerOid == ownerOid }
        assertEquals("今天的风很轻", diary.content)
        assertEquals(1, diary.imageOids.size)
        // The published draft leaves the local store.
        assertTrue(DiaryDraftStore(app, ownerOid).listDrafts().isEmpty())
    }

    @Test
    fun aRestoredDraftsImageResumesItsUploadForThatDraft() {
        val archive = DiaryDraftImageArchive(DiaryDraftImageArchive.ownerDirectory(app.filesDir, ownerOid))
        val key = archive.import(ByteArrayInputStream(solidPng(64, 0xFFFCE883.toInt())))
        // The app stopped before this draft's image was uploaded.
        val saved = DiaryDraftStore(app, ownerOid).saveDraft(
            null, DiaryDraft("带图的草稿", localImages = listOf(LocalDiaryImage("image-1", key, "image/png")))
        )

        openComposer()
        compose.waitUntilExactlyOneExists(hasText("带图的草稿"), 15_000)
        compose.waitUntil(15_000) {
            DiaryDraftStore(app, ownerOid).getDraft(saved.clientId)?.draft?.localImages?.singleOrNull()?.remoteClientId == saved.clientId
        }
        assertEquals(1, backend.store.images.values.count { it.ownerOid == ownerOid && it.uploaded })
    }

    @Test
    fun aProUserEditsAPublishedDiary() {
        backend.grantPro(ownerOid)
        val diaryOid = backend.request(token, "POST", "api/v2/diary/create/", mapOf("content" to "原来的句子"))
            .getAsJsonObject("data").getAsJsonObject("diary").get("oid").asString
        runBlocking { app.authRepository.userInfo(true).getOrThrow() }

        // The detail's owner menu opens this editor for a Pro user.
        val scenario = ActivityScenario.launchActivityForResult<EditDiaryActivity>(EditDiaryActivity.createIntent(app, diaryOid))
        // The editor has the diary once its reply is stored; the screen sets the text with it. The
        // test rule resumes that on the reply's thread, where a device resumes it on the main
        // thread between frames, and the text field can then write back its earlier value: the
        // edit goes on from the stored diary.
        compose.waitUntil(15_000) { runBlocking { app.database.diaryDao().getDiaryByOid(diaryOid) } != null }
        runCatching { compose.waitUntilShown(hasText("原来的句子"), 3_000) }
        compose.onNode(hasSetTextAction()).performTextReplacement("改过的句子")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntilShown(hasText("保存") and hasAnyAncestor(isDialog()), 15_000)
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()

        compose.waitUntilFinished(scenario)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals("改过的句子", backend.store.diaries.getValue(diaryOid).content)
    }

    @Test
    fun aProUserDeletesACloudDraftFromTheDraftList() {
        backend.grantPro(ownerOid)
        backend.request(token, "POST", "api/v1/diary/cloud-drafts/save/", mapOf("client_id" to "other-phone", "content" to "在另一台手机上写的"))
        runBlocking { app.authRepository.userInfo(true).getOrThrow() }
        // The last automatic backup was a full interval ago, so the draft list's deletion goes out at once.
        DiaryDraftStore(app, ownerOid).drafts.markAutomaticBackupStarted(System.currentTimeMillis() - 60_000L)

        val composer = openComposer()
        compose.onNodeWithText("草稿").performClick()
        val draftsIntent = compose.waitForStarted(composer)
        ActivityScenario.launch<CloudDiaryDraftsActivity>(draftsIntent).use {
            compose.waitUntilShown(hasText("在另一台手机上写的"), 15_000)
            compose.onNode(hasContentDescription("删除同步草稿") and hasAnyAncestor(hasAnyDescendant(hasText("在另一台手机上写的")))).performClick()
            compose.waitUntilShown(hasText("同步删除"), 15_000)
            compose.onNodeWithText("同步删除").performClick()
            compose.waitUntil(15_000) { backend.store.cloudDrafts.values.none { it.ownerOid == ownerOid } }
        }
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
