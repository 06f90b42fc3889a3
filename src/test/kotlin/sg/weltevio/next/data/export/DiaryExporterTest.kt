/*
 * Checks diary export through DiaryRepository.diaryExporter(). prepare writes a TXT or PDF file of
 * the signed-in user's diaries, save copies that file to a content Uri, and discard deletes it.
 * One BackendStandIn server serves the whole class through the companion's class hooks. Each test
 * signs in a new user with its own phone number, so diaries from earlier tests are not counted.
 * PDFs run under ShadowPdfDocument, which writes the page count into the file.
 */
package sg.weltevio.next.data.export

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.DiaryAudience
import stub.backend.BackendStandIn
import stub.backend.solidPng

/** Export of the signed-in user's diaries, from DiaryRepository.diaryExporter() against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class DiaryExporterTest {
    private val app = ApplicationProvider.getApplicationContext<NextApplication>()

    @Before
    fun signIn() = runBlocking {
        // nextPhone lives in the companion, so it keeps rising across test instances: 13900000000,
        // then 13900000001, and so on.
        val number = (nextPhone++).toString()
        backend.createUser(number, "password1", "Ann")
        app.authRepository.login(number, "password1").getOrThrow()
        // JUnit needs a @Before method to return void. Without this Unit, runBlocking would return
        // the login result.
        Unit
    }

    @Test
    fun txtHoldsEveryDiaryOldestFirstAndIsSavedWhereTheUserPicks() = runBlocking {
        val repository = app.diaryRepository
        // The open diary is created first and the closed one second, so oldest-first order can be
        // checked.
        repository.createDiary("第一天", DiaryAudience.allOpen()).getOrThrow()
        repository.createDiary("第二天", DiaryAudience.allClosed()).getOrThrow()

        // The progress callback is ignored. The !! relies on there being diaries, because prepare
        // returns null when there are none.
        val prepared = repository.diaryExporter().prepare(DiaryExportFormat.TXT) {}!!
        // The document the user picked with the system file picker.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.txt")
        val saved = ByteArrayOutputStream()
        // Robolectric's content resolver hands out this stream when the Uri is opened for writing,
        // so the saved bytes can be read back.
        shadowOf(app.contentResolver).registerOutputStream(picked, saved)
        repository.diaryExporter().save(prepared, picked)

        val text = saved.toString(Charsets.UTF_8.name())
        assertEquals(2, prepared.count)
        // The range check passes only when both texts are found and the first day comes before the
        // second.
        assertTrue(text.indexOf("第一天") in 0 until text.indexOf("第二天"))
        // The closed diary must appear marked with this label.
        assertTrue(text.contains("私密"))
        // discard must delete the prepared file.
        prepared.discard()
        assertFalse(prepared.file.exists())
    }

    @Test
    fun pdfIsWrittenWithTheDiaryImages() = runBlocking {
        val repository = app.diaryRepository
        val png = solidPng(64, 0xFF87CEEB.toInt())
        // The upload returns an image whose oid links it to the diary created next.
        val image = repository.uploadDiaryImage(png, "sky.png", "image/png", 64, 64, 0, onProgress = {}).getOrThrow()
        repository.createDiary("有照片的一天", DiaryAudience.allOpen(), imageOids = listOf(image.oid)).getOrThrow()

        val prepared = repository.diaryExporter().prepare(DiaryExportFormat.PDF) {}!!

        // A cover page and one page for the diary, with its photo loaded from the server.
        assertTrue(prepared.file.readText().contains("% pages: 2"))
        // failedImages counts images that could not be loaded, so 0 means the photo was fetched.
        assertEquals(0, prepared.failedImages)
    }

    @Test
    fun nothingIsWrittenWhenThereAreNoDiaries() = runBlocking {
        assertNull(app.diaryRepository.diaryExporter().prepare(DiaryExportFormat.TXT) {})
        // listFiles returns null for a folder that does not exist, and orEmpty turns that into an
        // empty array.
        assertTrue(File(app.cacheDir, "diary_exports").listFiles().orEmpty().isEmpty())
    }

    companion object {
        /**
         * One server for every test in the class, started once and stopped once.
         */
        private val backend = BackendStandIn()
        private var nextPhone = 13900000000L

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend.start()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.stop()
        }
    }
}
