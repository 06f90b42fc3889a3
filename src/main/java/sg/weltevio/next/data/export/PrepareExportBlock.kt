/*
 * Collects diary entries page by page from the export API into a spool file, then writes them as a
 * TXT or PDF file in the given directory. Before and after each network step, ensureExportOwner
 * runs with the same scope, owner, exporter and token. For PDF, the image count and estimated
 * decoded pixels are totalled across all pages before anything is written. On success, the
 * completed flag is set and the finished holder receives the result, which is also returned; an
 * empty export returns null.
 */
package sg.weltevio.next.data.export

import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.model.DiaryExportRequest

internal class PrepareExportBlock(
    private val directory: File,
    private val progress: (DiaryExportProgress) -> Unit,
    private val exporter: DiaryExporter,
    private val range: DiaryExportRange,
    private val finished: Ref.ObjectRef<PreparedDiaryExport>,
    private val format: DiaryExportFormat,
    private val token: String,
    private val owner: String,
    private val scope: CoroutineScope,
    private val completed: Ref.BooleanRef,
) {
    suspend fun run(): PreparedDiaryExport? = DiaryExportSpool(File(directory, "entries.spool")).use { spool ->
        val cursor = Ref.ObjectRef<String?>()
        // Records each next cursor; add returns false on a repeat, which marks paging as broken
        // instead of looping forever.
        val seenDateCursors = mutableSetOf<String?>()
        val pixelBudget = defaultPdfPixelBudget()
        var decodedPixels = 0L
        // Despite its name, this counts images across pages; the limit of 80 is checked below.
        var imageBudget = 0
        do {
            ensureExportOwner(scope, owner, exporter, token)
            progress(DiaryExportProgress("正在读取动态 · ${spool.size} 篇"))
            val response = exporter.api.exportDiaries(DiaryExportRequest(cursor.element, startAt=range.startAt, endAt = range.endAt), "token $token")
            // Repeated after the network call because ownership may have changed while it was
            // suspended.
            ensureExportOwner(scope, owner, exporter, token)
            if (response.code != 0) error(response.msg.toString())
            val body = response.data
            if (body.error != 0) error(body.msg.toString())
            // When a range was requested, the server must be version 3 or later and echo the same
            // start and end.
            if (range.startAt != null && (body.exportVersion < 3 || body.startAt != range.startAt || body.endAt != range.endAt)) error("日期范围暂时不可用，请稍后重试。")
            if (format == DiaryExportFormat.PDF) {
                // PDF needs version 2 or later and a non-null image list on every diary, even an
                // empty one.
                if (body.exportVersion < 2 || body.diaries.any { it.images == null }) {
                    error("带图 PDF 暂时不可用，请稍后重试；你也可以先导出 TXT。")
                }
                // Image count and decoded pixels are summed over all pages and capped for PDF output
                body.diaries.flatMap { it.images.orEmpty() }.forEach {
                    decodedPixels += estimatedDecodedPixels(it.w, it.h)
                    imageBudget += 1
                }
                // Totals carry over pages: 50 images then 31 more gives 81 and fails on the second
                // page.
                if (imageBudget > 80 || decodedPixels > pixelBudget) throw DiaryExportTooLargeException()
            }
            body.diaries.forEach { spool.append(it) }
            if (body.hasMore && (body.nextCursor.isNullOrBlank() || !seenDateCursors.add(body.nextCursor))) error("导出分页异常，请重试")
            // A null cursor, when hasMore is false, ends the loop.
            cursor.element = body.nextCursor.takeIf { body.hasMore }
        } while (cursor.element != null)
        ensureExportOwner(scope, owner, exporter, token)
        // Nothing fetched means no output file is created.
        if (spool.isEmpty()) return null

        spool.sortChronologically()
        val file = File(directory, "我的动态.${format.extension}")
        var pages = 0
        if (format == DiaryExportFormat.TXT) BufferedWriter(OutputStreamWriter(file.outputStream(), Charsets.UTF_8)).use { output ->
            output.write("53Hz · 我的动态\n把日子，慢慢收好\n${spool.size} 篇记录\n\n")
            spool.forEachIndexed { index, item ->
                ensureExportOwner(scope, owner, exporter, token)
                progress(DiaryExportProgress("正在整理文字 · ${index + 1}/${spool.size}", index, spool.size))
                // createdAt is in seconds; multiplying by 1000 gives milliseconds.
                output.write("${exportDate(item.createdAt * 1000L)} · ${item.chineseVisibility()}\n${item.content}\n")
                if (item.images.orEmpty().isNotEmpty()) output.write("［${item.images.orEmpty().size} 张图片；TXT 仅保存文字］\n")
                output.write("\n────────────\n\n")
            }
        } else file.outputStream().use { output ->
            pages = DiaryPdfWriter(pixelBudget).write(
                spool,
                output,
                PdfImageReader(exporter, token, directory) { ensureExportOwner(scope, owner, exporter, token) },
                { ensureExportOwner(scope, owner, exporter, token) },
                progress,
            )
        }
        ensureExportOwner(scope, owner, exporter, token)
        // A zero-length file counts as a failed write.
        if (file.length() <= 0L) error("文件生成失败，请重试")
        // Set only after the file passed its length check.
        completed.element = true
        PreparedDiaryExport(file, owner, format, spool.size, pages).also { finished.element = it }
    }
}
