/*
 * Tests KehuaArchive.parse on zip files built on the fly in the cache folder. The zip helper
 * writes each name and text pair as a UTF-8 entry and returns a file Uri, so each test sets the
 * exact folder layout and text. The tests cover how dated blocks in year files become time-sorted
 * items with images and videos, ASCII timestamps under any default locale, and which archives are
 * rejected.
 */
package sg.weltevio.next.data.import_

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KehuaArchiveTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun zip(vararg entries: Pair<String, String>): Uri {
        // Each call makes a new temp file, so zips from different calls never overwrite each
        // other.
        val file = File.createTempFile("kehua", ".zip", context.cacheDir)
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray(Charsets.UTF_8))
                out.closeEntry()
            }
        }
        // parse reads the archive through the context from this Uri.
        return Uri.fromFile(file)
    }

    @Test
    fun parsesYearFilesUnderMyMomentsIntoItemsSortedByTime() {
        // The 2018 file opens with a header line before its first timestamp and has a line with a
        // date but no valid time. The 2020 folder holds a file that is not named as a year file.
        val parsed = KehuaArchive.parse(
            context,
            zip(
                // The export may sit one folder down.
                "export/我的动态/2019年/2019年-动态内容.txt" to
                    "2019年01月02日 08:00:00\n第二条 [图片：a.jpg]\n\n2019年01月03日 09:00:00\n[视频：v.mp4]\n",
                "export/我的动态/2019年/图片&视频/a.jpg" to "jpeg",
                "export/我的动态/2018年/2018年-动态内容.txt" to
                    "导出说明\n2018年12月31日 23:59:59\n第一条\n2018年3月5日 不是时间\n",
                "export/我的动态/2020年/没有内容.txt" to "x",
            ),
        )

        // Items from both year files are merged and sorted by time, so 2018 comes first even
        // though its file is listed later.
        assertEquals(listOf("2018-12-31T23:59:59", "2019-01-02T08:00:00", "2019-01-03T09:00:00"), parsed.items.map { it.sourceTsIso })
        // seq numbers the items in their sorted order.
        assertEquals(listOf(0, 1, 2), parsed.items.map { it.seq })
        // Text before the first timestamp is dropped, and a line that only looks like a date stays
        // in the content.
        assertEquals("第一条\n2018年3月5日 不是时间", parsed.items[0].content)
        val withImage = parsed.items[1]
        // The image tag is taken out of the text, and its file name is kept separately.
        assertEquals("第二条", withImage.content)
        assertEquals(listOf("a.jpg"), withImage.imageFilenames)
        // imagePaths points to the extracted file, so its text is what was written to the a.jpg
        // entry.
        assertEquals("jpeg", withImage.imagePaths.getValue("a.jpg").readText())
        assertTrue(parsed.items[2].hasVideo && parsed.items[2].isVideoOnly)
        // The video-only entry is skipped, not a diary.
        assertEquals(2, parsed.totalDiaries)
        // Only a.jpg counts as an image, and the one video is counted as skipped.
        assertEquals(1, parsed.totalImages)
        assertEquals(1, parsed.totalVideosSkipped)
        // Only the length of the hash is checked here.
        assertEquals(64, parsed.manifestHash.length)
    }

    @Test
    fun writesEntryTimesInAsciiDigitsUnderAnArabicDeviceLocale() {
        val saved = Locale.getDefault()
        // The default locale is global to the JVM, so it is restored in finally to keep it from
        // leaking into other tests.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val parsed = KehuaArchive.parse(context, zip("我的动态/2019年/2019年-动态内容.txt" to "2019年01月02日 08:00:00\n第一条\n"))
            // Even under ar-EG, where locale-aware formatting can give non-ASCII digits, the time
            // must come out in ASCII digits.
            assertEquals("2019-01-02T08:00:00", parsed.items.single().sourceTsIso)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun rejectsArchivesWithoutMomentsOrTimestamps_andKeepsEntriesInsideTheWorkDir() {
        assertThrows(KehuaArchive.ParseException.NotAZip::class.java) {
            // A valid zip without a 我的动态 folder is still rejected as NotAZip.
            KehuaArchive.parse(context, zip("其他/readme.txt" to "x"))
        }
        assertThrows(KehuaArchive.ParseException.NoContent::class.java) {
            // Timestamps written with dashes are not recognised, so the file yields no items and
            // parse throws NoContent.
            KehuaArchive.parse(context, zip("我的动态/2018年/2018年-动态内容.txt" to "2018-01-01 10:00\n没有时间行\n"))
        }

        // A file the ../../ entry name could resolve to. It must not exist after parsing.
        val escaped = File(context.cacheDir, "escaped.txt")
        val parsed = KehuaArchive.parse(
            context,
            zip(
                "../../escaped.txt" to "x",
                "我的动态/2018年/2018年-动态内容.txt" to "2018年01月01日 10:00:00\n你好\n",
            ),
        )
        assertFalse(escaped.exists())
        // The bad entry does not stop the valid year file from being parsed.
        assertEquals(listOf("你好"), parsed.items.map { it.content })
    }
}
