/*
 * Checks the diary export page that SettingsPageActivity opens for DIARY_EXPORT, for a Pro account
 * with one diary. The class-level backend starts before the application. The @Before method signs
 * in, grants Pro, fetches the user info again and creates the diary through the app's own
 * repositories. The test presses the TXT backup button and waits for a create-document request. It
 * answers that request with a content URI whose output stream is captured, then checks the saved
 * message and that the written text holds the diary.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sg.weltevio.next.domain.model.DiaryAudience
import stub.backend.BackendStandIn

/** "导出我的动态" from the drawer, for a Pro member with one diary. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiaryExportSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var user: SignedInUser

    @Before
    fun signIn() {
        user = SignedInUser(backend, "13800000034")
        backend.grantPro(user.oid)
        runBlocking {
            // The user info is fetched again after grantPro and before any page opens.
            user.app.authRepository.userInfo(forceRefresh = true).getOrThrow()
            user.app.diaryRepository.createDiary("春天的第一篇", DiaryAudience.allOpen()).getOrThrow()
        }
    }

    @Test
    fun theExportIsWrittenWhereTheUserSavesIt() {
        val scenario = user.open(SettingsPageActivity.Page.DIARY_EXPORT)
        compose.waitUntilAtLeastOneExists(hasText("生成 TXT 备份"), 10_000)

        compose.onNodeWithText("生成 TXT 备份").performScrollTo().performClick()

        // The system "save as" screen is asked for, and the user picks a document there.
        var request: Intent? = null
        // Polled because the request is started asynchronously; peek leaves it queued for the
        // reply sent below.
        compose.waitUntil(15_000) {
            scenario.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            request != null
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.action)
        assertEquals("我的动态.txt", request!!.getStringExtra(Intent.EXTRA_TITLE))
        // registerOutputStream sends anything written to this URI into the in-memory buffer that
        // the last assertion reads.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.txt")
        val saved = ByteArrayOutputStream()
        shadowOf(user.app.contentResolver).registerOutputStream(picked, saved)
        scenario.onActivity {
            // nextStartedActivityForResult takes the request peeked earlier off the queue, so the
            // result answers that same request.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }

        // 1 条 matches the single diary created in signIn.
        compose.waitUntilAtLeastOneExists(hasText("已保存 1 条动态。"), 10_000)
        assertTrue(saved.toString(Charsets.UTF_8.name()).contains("春天的第一篇"))
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
