/*
 * Tests three pages opened from the profile and settings: the lit history, the import of an
 * exported ZIP, and the invitation. Each test seeds the backend directly, opens the page through
 * ActivityScenario or SignedInUser.open, drives compose nodes and checks the backend store
 * afterwards. The RuleChain starts the backend before the compose rule, and waits idle the main
 * looper because replies land on other threads. Two helpers serve the harder steps: one answers a
 * startActivityForResult picker, the other scrolls until a node exists.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.ui.start.ReplyThreadToasts
import sg.weltevio.next.ui.start.StandInRule

/** Pages the profile and settings open beside my diaries: the lit history, the import of an exported ZIP and the invitation. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReplyThreadToasts::class])
class MyDiaryPagesTest {
    /**
     * As in the other screen tests, the backend is read through the rule on each access.
     */
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Creates through the v2 endpoint and returns the oid at data.diary.oid.
     */
    private fun diary(token: String, content: String): String =
        backend.request(token, "POST", "api/v2/diary/create/", mapOf("content" to content))
            .getAsJsonObject("data").getAsJsonObject("diary").get("oid").asString

    private fun waitForText(text: String) = compose.waitUntilShown(hasText(text), 15_000)

    /**
     * Like a plain started-activity wait, but reads the queue of activities started for a result,
     * such as a file picker. Each call consumes the intent it returns.
     */
    private fun ActivityScenario<*>.waitForStartedForResult(): Intent {
        var started: Intent? = null
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            onActivity { started = shadowOf(it).nextStartedActivityForResult?.intent }
            started != null
        }
        return started!!
    }

    /** Scrolls the page's list to a node once it exists. */
    private fun scrollUntilShown(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }.isSuccess
    }

    @Test
    fun theLitHistoryListsLitDiariesAndDeletesTheRecordOfOneSinceDeleted() {
        // The author posts two diaries and the user lights both, then the author deletes one. The
        // history shows one live entry and one 原动态已删除 entry.
        val author = backend.createUser("13800000083", "password123", "海边")
        val kept = diary(author.token, "今天的海很蓝")
        val gone = diary(author.token, "后来删掉的一条")
        val user = SignedInUser(backend, "13800000084")
        for (oid in listOf(kept, gone)) backend.request(user.token, "POST", "api/v1/diary/like/", mapOf("diary_oid" to oid))
        backend.request(author.token, "POST", "api/v1/diary/delete/", mapOf("diary_oid" to gone))

        ActivityScenario.launch<LikedHistoryActivity>(Intent(user.app, LikedHistoryActivity::class.java)).use {
            waitForText("今天的海很蓝")
            waitForText("原动态已删除")
            compose.onNodeWithContentDescription("删除点亮记录").performClick()
            // The confirm 删除 is matched inside the dialog.
            compose.waitUntilShown(hasText("删除") and hasAnyAncestor(isDialog()), 15_000)
            compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasText("原动态已删除")).fetchSemanticsNodes().isEmpty()
            }
        }
        // The record is hidden from the history rather than removed: the like stays in the store,
        // flagged, and only for the deleted diary.
        assertEquals(listOf(gone), backend.store.likes.filter { it.userOid == user.oid && it.hiddenFromHistory }.map { it.diaryOid })
    }

    @Test
    fun anExportedZipIsImportedIntoMyDiaries() {
        val user = SignedInUser(backend, "13800000085")
        // The export has one entry under the layout the importer reads. The text gives a date
        // line, then the diary's content.
        val zip = File(user.app.cacheDir, "export.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("我的动态/2019年/2019年-动态内容.txt"))
            out.write("2019年01月02日 08:00:00\n从旧账号带来的一条\n".toByteArray())
            out.closeEntry()
        }

        user.open(SettingsPageActivity.Page.KEHUA_IMPORT).use { scenario ->
            waitForText("选择可话导出的 ZIP 文件")
            compose.onNodeWithText("选择可话导出的 ZIP 文件").performClick()
            // The picker intent the page started for a result is answered with RESULT_OK and a Uri
            // to the ZIP.
            val picker = scenario.waitForStartedForResult()
            scenario.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip))) }
            // The longer timeout allows for the import to unpack and upload.
            compose.waitUntilShown(hasText("回忆已经回到你身边"), 30_000)
        }
        val imported = backend.store.diaries.values.filter { it.ownerOid == user.oid }
        // Exactly one diary for the user, with the content line and without the date line.
        assertEquals(listOf("从旧账号带来的一条"), imported.map { it.content })
        // It keeps the date the export gives it.
        assertEquals(LocalDateTime.of(2019, 1, 2, 8, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli(), imported.single().createdAt)
    }

    @Test
    fun theInvitationShowsMyCodeAndDrawsACover() {
        val user = SignedInUser(backend, "13800000086")
        // The code is read from the backend's store, so the page must show the account's real
        // code.
        val code = backend.store.users.getValue(user.oid).inviteCode

        ActivityScenario.launch<InvitationActivity>(Intent(user.app, InvitationActivity::class.java)).use {
            // The reply templates carry the code once it has loaded; the cover preview follows its render.
            scrollUntilShown(hasText(code, substring = true))
            scrollUntilShown(hasContentDescription("封面预览", substring = true))
        }
    }
}
