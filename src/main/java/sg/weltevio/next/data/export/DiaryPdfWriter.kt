/*
 * Renders a non-empty list of diary entries into a PDF, written to an output stream, and returns
 * how many images could not be loaded. `write` drives the layout: a cover page, then each entry's
 * month heading, timestamp, text and photos. Drawing moves down a shared vertical cursor `y`, and
 * `ensureSpace` and `newPage` break to a new page when content would pass `BOTTOM`. `finishPage`
 * stamps the footer on each page before it is closed. A page cap and a running pixel total across
 * all images both stop an oversized export with `DiaryExportTooLargeException`.
 */
package sg.weltevio.next.data.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import sg.weltevio.next.data.model.DiaryExportEntry
import sg.weltevio.next.data.model.DiaryImageDto

internal class DiaryPdfWriter(
    private val maxPixels: Long = defaultPdfPixelBudget(),
) {
    /**
     * Created fresh by each `write` call, so `write` must run before any drawing helper touches
     * it.
     */
    private lateinit var document: PdfDocument
    /**
     * Non-null only while a page is open; `finishPage` clears it, and the `canvas` getter throws
     * when it is null.
     */
    private var page: PdfDocument.Page? = null
    private var pageNumber = 0
    /**
     * Vertical drawing cursor in page points, measured from the top. `newPage` resets it to 51 and
     * every drawing step moves it down.
     */
    private var y = 0f
    /**
     * Running total of bitmap pixels drawn so far, compared against `maxPixels`.
     */
    private var pixels = 0L

    private val canvas: Canvas get() = requireNotNull(page).canvas
    private val paper = Color.rgb(250, 248, 242)
    private val ink = Color.rgb(52, 55, 51)
    private val accent = Color.rgb(111, 125, 106)
    private val muted = Color.rgb(130, 133, 124)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        typeface = Typeface.DEFAULT
    }

    suspend fun write(
        entries: List<DiaryExportEntry>,
        output: OutputStream,
        imageLoader: suspend (DiaryImageDto) -> Bitmap?,
        guard: suspend () -> Unit = {},
        progress: (DiaryExportProgress) -> Unit = {},
    ): Int {
        // An empty list is rejected because the cover reads the first and last entries.
        require(entries.isNotEmpty())
        document = PdfDocument()
        var failed = 0
        try {
            newPage(cover = true)
            cover(entries)
            newPage(false)
            var month = ""
            entries.forEachIndexed { index, entry ->
                currentCoroutineContext().ensureActive()
                guard()
                progress(DiaryExportProgress("正在排版第 ${index + 1} 篇", index, entries.size))
                // Image-only entries reserve more room with their heading (288 or 238 instead of
                // 110 or 70), so the date line is not left alone at a page bottom while its photo
                // moves on.
                val imageOnly = entry.content.isBlank() && !entry.images.isNullOrEmpty()
                val entryMonth = exportDate(entry.createdAt * 1_000, "yyyy年MM月")
                if (entryMonth != month) {
                    ensureSpace(if (imageOnly) 288f else 110f)
                    if (month.isNotEmpty()) y += 12f
                    text(entryMonth, MARGIN, y + 21f, 20f, accent)
                    y += 38f
                    month = entryMonth
                } else {
                    ensureSpace(if (imageOnly) 238f else 70f)
                }
                text(
                    exportDate(entry.createdAt * 1_000, "MM月dd日 · HH:mm"),
                    MARGIN,
                    y + 12f,
                    10f,
                    muted,
                )
                text(entry.chineseVisibility(), 384f, y + 12f, 9f, muted, right = true)
                y += 26f
                if (entry.content.isNotBlank()) paragraph(entry.content, guard)
                // Photos are drawn in `pos` order, whatever order the entry stores them in.
                val images = entry.images.orEmpty().sortedBy { it.pos }
                images.forEachIndexed { imageIndex, image ->
                    currentCoroutineContext().ensureActive()
                    guard()
                    progress(
                        DiaryExportProgress(
                            "正在整理第 ${index + 1} 篇 · 图片 ${imageIndex + 1}/${images.size}",
                            index,
                            entries.size,
                        )
                    )
                    val bitmap = imageLoader(image)
                    // A bitmap loaded just before a cancelling guard would otherwise never be
                    // recycled.
                    try { guard() } catch (e: Throwable) { bitmap?.recycle(); throw e }
                    // A missing bitmap becomes a grey placeholder box and is counted in the
                    // returned failure total; the export continues.
                    if (bitmap == null) {
                        failed += 1
                        ensureSpace(58f)
                        paint.color = Color.rgb(235, 233, 225)
                        canvas.drawRoundRect(RectF(MARGIN, y, 384f, y + 40f), 4f, 4f, paint)
                        text("图片 ${imageIndex + 1} 未能导出", MARGIN + 12f, y + 25f, 10f, muted)
                        y += 52f
                    } else {
                        try {
                            pixels += bitmap.width.toLong() * bitmap.height.toLong()
                            // The budget is cumulative across every entry, so one 4000×3000 photo
                            // adds 12,000,000 to the total. The bitmap is still recycled by the
                            // `finally` when this throws.
                            if (pixels > maxPixels) throw DiaryExportTooLargeException()
                            val content = WIDTH - MARGIN * 2f
                            val remaining = BOTTOM - y - PHOTO_SPACING
                            // Near the page bottom, a photo shrinks to the remaining space if at
                            // least 96 points are left; otherwise it keeps the full 192-point
                            // limit and moves to a new page. Example: y=400 gives remaining=123,
                            // so a 1000×800 bitmap scales by min(0.348, 0.15375) to 153.75×123.
                            // Then `ensureSpace(143)` reaches exactly 543, which still fits.
                            val maxHeight = if (remaining >= minOf(PHOTO_HEIGHT, 96f)) {
                                minOf(PHOTO_HEIGHT, remaining)
                            } else {
                                PHOTO_HEIGHT
                            }
                            val scale = minOf(content / bitmap.width, maxHeight / bitmap.height)
                            val width = bitmap.width * scale
                            val height = bitmap.height * scale
                            ensureSpace(height + PHOTO_SPACING)
                            val left = (WIDTH - width) / 2f
                            canvas.drawBitmap(bitmap, null, RectF(left, y, left + width, y + height), paint)
                            y += height + 12f
                            text(
                                "${imageIndex + 1} / ${images.size}",
                                WIDTH / 2f,
                                y,
                                8f,
                                muted,
                                center = true,
                            )
                            y += 8f
                        } finally {
                            bitmap.recycle()
                        }
                    }
                }
                y += 12f
                // The short divider is skipped when it would fall within 10 points of the bottom
                // limit.
                if (y < BOTTOM - 10f) {
                    paint.color = Color.rgb(225, 226, 216)
                    paint.strokeWidth = 0.6f
                    canvas.drawLine(MARGIN, y, MARGIN + 30f, y, paint)
                    y += 18f
                }
            }
            guard()
            currentCoroutineContext().ensureActive()
            finishPage()
            document.writeTo(output)
            return failed
        } finally {
            // If an exception escapes while a page is open, that page is finished here before the
            // document is closed.
            page?.let { document.finishPage(it); page = null }
            document.close()
        }
    }

    /**
     * Draws the fixed cover layout. The date range puts the first entry's date before the dash and
     * the last entry's after it, so it follows the order of the list.
     */
    private fun cover(entries: List<DiaryExportEntry>) {
        text("53Hz  /  生活的留白", MARGIN, 74f, 10f, accent)
        paint.color = accent
        paint.strokeWidth = 1.2f
        canvas.drawLine(MARGIN, 169f, MARGIN + 35f, 169f, paint)
        text("我的动态", MARGIN, 224f, 34f, ink)
        text("把日子，慢慢收好", MARGIN, 260f, 15f, accent)
        text(
            "${exportDate(entries.first().createdAt * 1_000, "yyyy.MM.dd")} — ${
                exportDate(entries.last().createdAt * 1_000, "yyyy.MM.dd")
            }",
            MARGIN,
            413f,
            11f,
            muted,
        )
        text("${entries.size} 篇记录", MARGIN, 437f, 11f, muted)
        text("留给此刻，也留给以后的自己。", MARGIN, 498f, 10f, accent)
    }

    /**
     * Draws one line with the shared `textPaint`. When both `right` and `center` are set, `right`
     * wins. The alignment is reset to left afterwards, so later calls that pass neither flag start
     * from a known state.
     */
    private fun text(
        value: String,
        x: Float,
        baseline: Float,
        size: Float,
        color: Int,
        right: Boolean = false,
        center: Boolean = false,
    ) {
        textPaint.textSize = size
        textPaint.color = color
        textPaint.textAlign = when {
            right -> Paint.Align.RIGHT
            center -> Paint.Align.CENTER
            else -> Paint.Align.LEFT
        }
        canvas.drawText(value, x, baseline, textPaint)
        textPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * Lays the whole text out once at the 348-point content width. It then draws it page by page
     * in slices: each slice shifts the full layout so its first line sits at `y` and clips away
     * everything outside that slice.
     */
    private suspend fun paragraph(value: String, guard: suspend () -> Unit) {
        val layoutPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 12.5f
            color = ink
            typeface = Typeface.DEFAULT
        }
        val layout = StaticLayout.Builder
            .obtain(value, 0, value.length, layoutPaint, (WIDTH - MARGIN * 2f).toInt())
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(5.5f, 1.0f)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .build()

        // A line ends a paragraph when it reaches the end of the text or its last character is a
        // newline.
        fun endsParagraph(line: Int): Boolean =
            layout.getLineEnd(line) >= value.length || value.getOrNull(layout.getLineEnd(line) - 1) == '\n'

        var line = 0
        while (line < layout.lineCount) {
            currentCoroutineContext().ensureActive()
            guard()
            // Starts a new page first if less than 24 points remain, so each slice has room for at
            // least one line.
            ensureSpace(24f)
            val top = layout.getLineTop(line)
            var bottom = line
            // Extends the slice while the next line's bottom, measured from this slice's top,
            // still fits between `y` and `BOTTOM`.
            while (bottom + 1 < layout.lineCount && layout.getLineBottom(bottom + 1) - top <= BOTTOM - y) {
                bottom += 1
            }
            // Keep a paragraph's first or last line from standing alone across a page break.
            if (
                bottom > line &&
                bottom + 1 < layout.lineCount &&
                (!endsParagraph(bottom) &&
                    endsParagraph(bottom + 1) ||
                    bottom > 0 &&
                    endsParagraph(bottom - 1) &&
                    !endsParagraph(bottom))
            ) {
                // The condition above only pulls a line back when the slice has more than one line
                // and more lines remain after it, so each pass still draws at least one line.
                bottom -= 1
            }
            val height = layout.getLineBottom(bottom) - top
            canvas.save()
            canvas.clipRect(MARGIN, y, WIDTH - MARGIN, y + height)
            canvas.translate(MARGIN, y - top)
            layout.draw(canvas)
            canvas.restore()
            y += height + 5f
            line = bottom + 1
            // A new page is opened only when lines remain; the last slice leaves the cursor on the
            // current page.
            if (line < layout.lineCount) newPage(false)
        }
        y += 7f
    }

    /**
     * Content may end exactly at `BOTTOM`; only passing it opens a new page.
     */
    private fun ensureSpace(height: Float) {
        if (y + height > BOTTOM) newPage(false)
    }

    private fun newPage(cover: Boolean = false) {
        finishPage()
        // Checked before starting a page, so the document never exceeds 200 pages; asking for page
        // 201 throws.
        if (pageNumber >= MAX_PAGES) throw DiaryExportTooLargeException()
        // Page numbers start at 1 because the counter is incremented before use.
        val current = document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, ++pageNumber).create())
        page = current
        canvas.drawColor(paper)
        if (!cover) text("我的动态", MARGIN, 28f, 8f, muted)
        y = 51f
    }

    /**
     * Does nothing when no page is open, so `newPage` can call it safely for the first page.
     */
    private fun finishPage() {
        val current = page ?: return
        paint.color = Color.rgb(221, 223, 213)
        paint.strokeWidth = 0.5f
        // The footer rule at 559 sits below `BOTTOM` (543), in the strip that body content never
        // reaches.
        canvas.drawLine(MARGIN, 559f, WIDTH - MARGIN, 559f, paint)
        text("53Hz", MARGIN, 575f, 8f, accent)
        text(pageNumber.toString(), WIDTH - MARGIN, 575f, 8f, muted, right = true)
        document.finishPage(current)
        page = null
    }

    companion object {
        /**
         * Page size in PDF points; 420×595 points is A5.
         */
        private const val WIDTH = 420
        private const val HEIGHT = 595
        private const val MARGIN = 36f
        private const val BOTTOM = 543f
        private const val PHOTO_HEIGHT = 192f
        private const val PHOTO_SPACING = 20f
        const val MAX_PAGES = 200
        const val LIMIT_MESSAGE = "这段记录较多，请选择较短的日期范围，再导出图文书。"
    }
}
