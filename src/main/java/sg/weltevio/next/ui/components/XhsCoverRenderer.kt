/*
 * Turns a piece of text into a 3:4 cover image and passes it to a share flow. renderXhsCoverBitmap
 * cleans the text, allocates a bitmap of the requested width and scales the canvas, so every
 * template draws in fixed 1080×1440 design units; it then asks a CoverScene to render.
 * shareXhsCoverImage renders on a background dispatcher, writes the image to a share URI on IO and
 * then starts the share UI on Main. The draw* extensions on CoverScene each paint one template,
 * and most follow the same order: background, then text fitted into a box within a size range and
 * placed around y 720 (half of 1440), then decorations and a footer line. Fonts go through a
 * process-wide cache keyed by resource id.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sg.weltevio.next.xhs.XhsBrandGuard

/**
 * W and H are the design canvas in which every template places its shapes, so all coordinates
 * below are in these units whatever the output size.
 */
private const val W = 1080f
private const val H = 1440f
/**
 * Default output width; it equals W, so with the default the canvas scale is exactly 1.
 */
private const val XHS_COVER_WIDTH = 1080

private val XHS_RED = Color.parseColor("#FF2442")
internal val INK = Color.parseColor("#2A2420")
internal val INK_SOFT = Color.parseColor("#8A7F74")
internal val WHITE = Color.WHITE
/**
 * Footer text used by most templates; several templates repeat the same literal directly, and
 * changing this constant does not change those.
 */
private const val FOOTER = "名字在评论区"

/**
 * Shared by every thread that renders covers, and entries are never removed, so a loaded font, or
 * the fallback stored after a failed load, stays cached for the life of the process.
 */
private val typefaceCache = ConcurrentHashMap<Int, Typeface>()

/**
 * 按 1080×1440 的设计尺寸绘制封面，再整体缩放到 [width]。
 */
fun renderXhsCoverBitmap(
    context: Context,
    text: String,
    template: XhsCoverTemplate,
    width: Int = XHS_COVER_WIDTH,
): Bitmap {
    // Brand terms are scrubbed before trimming, so text made only of scrubbed terms and spaces
    // also falls back to the default phrase.
    val coverText = XhsBrandGuard.scrub(text).trim().ifEmpty { "这个碎碎念App不错啊" }
    // Height keeps the 3:4 ratio and truncates: width 1080 gives 1440, and width 1000 gives
    // 1333.33, stored as 1333.
    val height = (width * H / W).toInt()
    // ARGB_8888 takes 4 bytes per pixel, so the default 1080×1440 cover needs about 6.2 MB.
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    // For example, width 720 gives scale 0.6667, so design x 1080 lands on pixel 720; templates
    // never see the real pixel size.
    val scale = width / W
    c.scale(scale, scale)
    // The scene gets the already scaled canvas and the cleaned text; the bitmap is returned once
    // render() has drawn into it.
    val scene = CoverScene(context, c, coverText, template)
    scene.render()
    return bmp
}

/**
 * The three steps run in strict sequence, each on its own dispatcher: rendering is CPU work on
 * Default, the file write runs on IO, and the share UI starts on Main. Each step needs the result
 * of the one before it.
 */
suspend fun shareXhsCoverImage(
    context: Context,
    text: String,
    template: XhsCoverTemplate,
) {
    val bitmap = withContext(Dispatchers.Default) {
        renderXhsCoverBitmap(context, text, template)
    }
    val uri = withContext(Dispatchers.IO) {
        createShareImageUri(context, bitmap, "xhs_cover")
    }
    withContext(Dispatchers.Main) {
        launchShareImageUri(context, uri, "保存或分享封面图")
    }
}

// 字体按资源 id 缓存，加载失败时退回 fallback
internal fun Context.coverFont(resId: Int, fallback: Typeface): Typeface =
    typefaceCache.getOrPut(resId) {
        // runCatching turns a thrown load error into null, and a null from getFont is handled the
        // same way, so both cases cache the fallback. The fallback passed on the first call for an
        // id is the one that stays. On a ConcurrentHashMap, getOrPut can run this block on two
        // threads at once; the first value stored is returned to both.
        runCatching { ResourcesCompat.getFont(this, resId) }.getOrNull() ?: fallback
    }

/**
 * Everything inside the rotation (card, text, tape) tilts together by -3° about the note's own
 * center, so the note spins in place.
 */
internal fun CoverScene.drawStickyNote() {
    fill(Color.parseColor("#FBF6EA"))
    dotGrid(60f, INK, 18)
    // The note is 840×780; the text is fitted into a box 140 smaller on each axis (700×640), which
    // leaves 70 of padding per side.
    val sticky = RectF(120f, 330f, 960f, 1110f)
    rotated(-3f, sticky.centerX(), sticky.centerY()) {
        card(sticky, 10f, Color.parseColor("#FFF0A6"))
        drawCentered(
            fit(
                typeface = fonts.kuaile,
                maxWidth = sticky.width() - 140f,
                maxHeight = sticky.height() - 140f,
                maxSize = 150f,
                minSize = 64f,
                lineGap = 1.12f,
            ),
            sticky.centerX(),
            sticky.centerY(),
        )
        // The tape is drawn after the text, so it sits on top, centered on the note's top edge.
        tape(sticky.centerX(), sticky.top, 180f, 48f, -8f)
    }
    footer("· $FOOTER ·")
}

internal fun CoverScene.drawWashiCorners() {
    // Each strip is 240×60 and centered on the given corner point; the caller alternates ±45° so
    // every strip runs diagonally across its corner.
    fun washi(cx: Float, cy: Float, angle: Float, color: Int) {
        rotated(angle, cx, cy) {
            rect(cx - 120f, cy - 30f, cx + 120f, cy + 30f, color, 225)
            // Translucent stripes 8 wide every 24 units: x goes from cx-108 to cx+108, which gives
            // 10 stripes inside the 240-wide strip.
            var x = cx - 108f
            while (x < cx + 120f) {
                rect(x, cy - 30f, x + 8f, cy + 30f, WHITE, 90)
                x += 24f
            }
        }
    }

    fill(Color.parseColor("#DCE9F5"))
    val card = RectF(110f, 250f, 970f, 1190f)
    card(card, 8f, WHITE)
    // The text box keeps 280 of vertical room for the footer label, and placing the text 30 above
    // the card center moves it away from that label.
    drawCentered(
        fit(typeface = fonts.xiaolai, maxWidth = card.width() - 160f, maxHeight = card.height() - 280f, maxSize = 140f),
        card.centerX(),
        card.centerY() - 30f,
    )
    label("$FOOTER 👇", card.centerX(), card.bottom - 70f, 36f, INK_SOFT, fonts.sans, Paint.Align.CENTER)
    val colors = listOf(
        Color.parseColor("#F6B8C6"),
        Color.parseColor("#FFE08A"),
        Color.parseColor("#BFE3C9"),
        Color.parseColor("#B9D4F7"),
    )
    // The strips are drawn last, so they overlap the card's corners.
    washi(card.left, card.top, 45f, colors[0])
    washi(card.right, card.top, -45f, colors[1])
    washi(card.left, card.bottom, -45f, colors[2])
    washi(card.right, card.bottom, 45f, colors[3])
}

internal fun CoverScene.drawTornStrip() {
    fill(Color.parseColor("#F28C6B"))
    // Strip height follows the fitted text: text height plus 180 of padding, centered 20 above
    // 720. Example: a 300-high layout gives stripTop 460 and stripBottom 940, so the text is
    // centered at 700.
    val layout = fit(typeface = fonts.kuaile, maxWidth = 900f, maxHeight = 560f, maxSize = 150f)
    val stripTop = 720f - (layout.height + 180f) / 2f - 20f
    val stripBottom = stripTop + (layout.height + 180f)
    val stripPath = tornPath(stripTop, stripBottom, 16f)
    val shadowPath = Path()
    // offset with a destination writes a shifted copy into shadowPath and leaves stripPath as it
    // was, so one outline serves as both shadow and strip.
    stripPath.offset(8f, 14f, shadowPath)
    // The shadow is painted first, so the white strip covers all of it except the edge shifted 8
    // right and 14 down.
    canvas.drawPath(shadowPath, paint(Color.BLACK, 30))
    canvas.drawPath(stripPath, paint(WHITE))
    drawCentered(layout, W / 2f, (stripTop + stripBottom) / 2f)
    footer("亲测 · $FOOTER", 1310f, WHITE, fonts.sans, alpha = 235)
}

internal fun CoverScene.drawHighlighter() {
    fill(WHITE)
    val marginX = 100f
    val maxW = W - marginX * 2
    val layout = fit(
        typeface = fonts.sans,
        maxWidth = maxW,
        maxHeight = 880f,
        maxSize = 130f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.35f,
        boldIfAvailable = true,
    )
    // The text block is centered 40 above the canvas middle.
    val textTop = 720f - layout.height / 2f - 40f
    for (i in 0 until layout.lineCount) {
        // The padded line box gets its top moved down by 28% of its height and its bottom by 6, so
        // the band covers only the lower part of the line, like a marker stroke. For example, a
        // 150-high box shrinks to about 114.
        val box = lineBox(layout, i, marginX, textTop, 14f)
        box.top += box.height() * 0.28f
        box.bottom += 6f
        // Each band turns about its own center, so every line tilts on its own.
        rotated(-1f, box.centerX(), box.centerY()) {
            roundRect(box, 14f, Color.parseColor("#FFF176"), 235)
        }
    }
    // The layout is drawn after all the bands, so the text stays above the highlight.
    draw(layout, marginX, textTop)
    label("— $FOOTER", marginX, 1320f, 40f, INK_SOFT, fonts.sans)
}

internal fun CoverScene.drawDotJournal() {
    fill(Color.parseColor("#FFF8EE"))
    dotGrid(54f, Color.parseColor("#D9CDB8"), 255, 3f)
    val maxW = W - 180f
    val layout = fit(typeface = fonts.mashan, maxWidth = maxW, maxHeight = 800f, maxSize = 175f, lineGap = 1.1f)
    // Left and top are worked out by hand instead of using drawCentered, because the squiggle
    // needs the same origin to find the last line.
    val startX = (W - layout.width) / 2f
    val startY = 720f - layout.height / 2f - 20f
    draw(layout, startX, startY)
    val lastIdx = layout.lineCount - 1
    // The squiggle sits 30 below the last line's baseline. getLineLeft and getLineRight are
    // relative to the layout, hence the startX offset.
    val squiggleY = startY + layout.getLineBaseline(lastIdx) + 30f
    val path = Path()
    var x = startX + layout.getLineLeft(lastIdx)
    val xEnd = startX + layout.getLineRight(lastIdx)
    path.moveTo(x, squiggleY)
    var up = true
    val seg = 26f
    // Each curve spans 26 units, with its control point 13 above or below, alternating. The last
    // segment is clamped to xEnd, so the wave ends exactly at the line's right edge. A zero-width
    // line skips the loop and leaves only the move.
    while (x < xEnd) {
        val next = (x + seg).coerceAtMost(xEnd)
        path.quadTo(x + seg / 2f, squiggleY + if (up) -13f else 13f, next, squiggleY)
        up = !up
        x = next
    }
    canvas.drawPath(
        path,
        paint(XHS_RED) {
            style = Paint.Style.STROKE
            strokeWidth = 7f
            strokeCap = Paint.Cap.ROUND
        },
    )
    footer("· $FOOTER ·")
}

internal fun CoverScene.drawScrapCollage() {
    fill(Color.parseColor("#F3EDE3"))
    // Two pale sheets tilted in opposite directions sit behind the note; the note itself, its
    // shadow, text and both tapes share one 2° rotation.
    rotated(6f, 520f, 665f) { rect(140f, 330f, 900f, 1000f, Color.parseColor("#FFD9DF")) }
    rotated(-5f, 590f, 730f) { rect(200f, 380f, 980f, 1080f, Color.parseColor("#DDF1D2")) }
    val note = RectF(120f, 420f, 940f, 1060f)
    rotated(2f, note.centerX(), note.centerY()) {
        shadow(note, 4f)
        rect(note.left, note.top, note.right, note.bottom, Color.parseColor("#FFF0A6"))
        drawCentered(
            fit(typeface = fonts.kuaile, maxWidth = note.width() - 140f, maxHeight = note.height() - 140f, maxSize = 140f),
            note.centerX(),
            note.centerY(),
        )
        // The tapes go on the top-left and bottom-right corners, both at -30°.
        tape(note.left + 50f, note.top + 10f, 160f, 44f, -30f)
        tape(note.right - 50f, note.bottom - 10f, 160f, 44f, -30f)
    }
    footer(y = 1310f)
}

internal fun CoverScene.drawPinBoard() {
    fill(Color.parseColor("#C8A16B"))
    // 900 specks in two tones at alpha 120 form the board texture; positions, sizes and tones all
    // come from the scene's random source.
    repeat(900) {
        val col = if (random.nextBoolean()) Color.parseColor("#A97F45") else Color.parseColor("#DDB97C")
        canvas.drawCircle(rnd(0f, W), rnd(0f, H), rnd(1.5f, 4.5f), paint(col, 120))
    }
    val card = RectF(130f, 300f, 950f, 1140f)
    rotated(2f, card.centerX(), card.centerY()) {
        card(card, 6f, WHITE)
        drawCentered(
            fit(typeface = fonts.xiaolai, maxWidth = 700f, maxHeight = 620f, maxSize = 130f),
            card.centerX(),
            card.centerY() + 10f,
        )
        label(FOOTER, card.centerX(), card.bottom - 50f, 36f, INK_SOFT, fonts.sans, Paint.Align.CENTER)
        // The pin is made of three circles: a faint shadow shifted right and down, the red head,
        // and a small highlight up and to the left.
        canvas.drawCircle(card.centerX() + 6f, card.top + 40f, 34f, paint(Color.BLACK, 50))
        canvas.drawCircle(card.centerX(), card.top + 30f, 32f, paint(XHS_RED))
        canvas.drawCircle(card.centerX() - 10f, card.top + 20f, 10f, paint(WHITE, 170))
    }
}

internal fun CoverScene.drawNotebookLined() {
    fill(Color.parseColor("#FFFDF8"))
    hLines(96f, 260f, Color.parseColor("#CFE0F0"), 3f)
    // A 4-wide vertical margin rule runs from x 138 to 142; the header labels and the body text
    // start at 180, just to its right.
    rect(138f, 0f, 142f, H, Color.parseColor("#F2A6A6"))
    label("碎碎念 ✎", 180f, 190f, 52f, INK_SOFT, fonts.xiaolai)
    label(coverDateLabel(), W - 100f, 190f, 52f, INK_SOFT, fonts.xiaolai, Paint.Align.RIGHT)
    val layout = fit(
        typeface = fonts.xiaolai,
        maxWidth = 800f,
        maxHeight = 760f,
        maxSize = 120f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.25f,
    )
    // The text is left-aligned at x 180 and centered on 720 by hand.
    val textTop = 720f - layout.height / 2f
    draw(layout, 180f, textTop)
    label("$FOOTER ↓", W - 100f, 1330f, 38f, INK_SOFT, fonts.sans, Paint.Align.RIGHT)
}

internal fun CoverScene.drawGridPaper() {
    fill(Color.parseColor("#F7F7F2"))
    grid(72f, Color.parseColor("#DADAD0"), 2f)
    drawCentered(
        fit(typeface = fonts.sans, maxWidth = W - 200f, maxHeight = 760f, maxSize = 140f, boldIfAvailable = true),
        W / 2f,
        720f,
    )
    // The pivot (215, 200) is the center of the stamp box, so the stamp turns in place.
    rotated(-10f, 215f, 200f) {
        val st = RectF(95f, 145f, 335f, 255f)
        strokeRect(st, 12f, XHS_RED, 7f)
        // The +24 lowers the baseline, so 64-size text sits roughly centered in the 110-high box.
        label("✓ 亲测", st.centerX(), st.centerY() + 24f, 64f, XHS_RED, fonts.kuaile, Paint.Align.CENTER)
    }
    footer(typeface = fonts.sans)
}

internal fun CoverScene.drawPolaroid() {
    fill(Color.parseColor("#E8E4DC"))
    val frame = RectF(120f, 170f, 960f, 1290f)
    rotated(2f, frame.centerX(), frame.centerY()) {
        card(frame, 6f, WHITE)
        // The photo area is 800 high with 40-unit margins; the frame is 1120 high, which leaves
        // 280 below the photo for the caption at photo.bottom + 150.
        val photo = RectF(frame.left + 40f, frame.top + 40f, frame.right - 40f, frame.top + 840f)
        val vivid = paint(WHITE).apply {
            // The gradient runs diagonally from the photo's top-left corner to its bottom-right
            // corner.
            shader = LinearGradient(
                photo.left, photo.top, photo.right, photo.bottom,
                Color.parseColor("#FFB88C"),
                Color.parseColor("#FF7EA8"),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(photo, vivid)
        val wordArt = fit(
            typeface = fonts.kuaile,
            maxWidth = photo.width() - 120f,
            maxHeight = photo.height() - 140f,
            maxSize = 130f,
            color = WHITE,
        )
        // The shadow is set on the layout's own paint before drawing, so white text keeps contrast
        // against the gradient.
        wordArt.paint.setShadowLayer(12f, 0f, 6f, Color.argb(120, 0, 0, 0))
        drawCentered(wordArt, photo.centerX(), photo.centerY())
        label(
            "${coverDateLabel()} · 亲测",
            frame.centerX(),
            photo.bottom + 150f,
            56f,
            INK_SOFT,
            fonts.xiaolai,
            Paint.Align.CENTER,
        )
    }
}

internal fun CoverScene.drawIndexCard() {
    fill(Color.parseColor("#C8D8C4"))
    val card = RectF(90f, 300f, 990f, 1140f)
    card(card, 10f, Color.parseColor("#FFFDF5"))
    // A 4-high header rule sits 130 below the card top.
    rect(card.left, card.top + 130f, card.right, card.top + 134f, Color.parseColor("#E88C8C"))
    // Ruled lines start 222 below the top and repeat every 88 while they stay above bottom - 20.
    // For this 300–1140 card that gives 7 lines, from 522 to 1050.
    var y = card.top + 222f
    while (y < card.bottom - 20f) {
        rect(card.left, y, card.right, y + 3f, Color.parseColor("#C9D8EA"))
        y += 88f
    }
    val blockW = card.width() - 120f
    val blockH = card.height() - 200f
    val groupLayout = fit(
        typeface = fonts.wenkai,
        maxWidth = blockW,
        maxHeight = 560f,
        maxSize = 116f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.3f,
    )
    // The text is centered in a 640-high area (card height 840 minus 200) that starts 160 below
    // the card top. Example: a 400-high layout starts at 300 + 160 + 120 = 580.
    val groupTop = card.top + 160f + (blockH - groupLayout.height) / 2f
    draw(groupLayout, card.left + 60f, groupTop)
    // The same three-circle pin pattern as the pin board, centered on the card's top edge.
    canvas.drawCircle(card.centerX() + 4f, card.top + 16f, 30f, paint(Color.BLACK, 40))
    canvas.drawCircle(card.centerX(), card.top + 8f, 28f, paint(XHS_RED))
    canvas.drawCircle(card.centerX() - 8f, card.top, 9f, paint(WHITE, 160))
    label(FOOTER, card.right - 40f, card.bottom - 40f, 36f, INK_SOFT, fonts.sans, Paint.Align.RIGHT)
}

internal fun CoverScene.drawNewsprint() {
    fill(Color.parseColor("#F3EFE4"))
    label("今日推荐 · ${coverDateLabel()}", W / 2f, 170f, 40f, INK, fonts.oldSong, Paint.Align.CENTER, letterSpacing = 0.15f)
    // A thick and then thin double rule under the masthead, mirrored as thin and then thick above
    // the bottom label.
    rect(90f, 200f, W - 90f, 204f, INK)
    rect(90f, 214f, W - 90f, 216f, INK)
    val maxW = W - 200f
    val layout = fit(typeface = fonts.oldSong, maxWidth = maxW, maxHeight = 800f, maxSize = 150f, lineGap = 1.2f)
    drawCentered(layout, W / 2f, 710f)
    rect(90f, H - 204f, W - 90f, H - 202f, INK)
    rect(90f, H - 192f, W - 90f, H - 188f, INK)
    label("名字在评论区", W / 2f, H - 120f, 40f, INK, fonts.oldSong, Paint.Align.CENTER, letterSpacing = 0.1f)
}

internal fun CoverScene.drawTypewriter() {
    fill(Color.parseColor("#F1EDE3"))
    hLines(80f, 120f, Color.parseColor("#E3DDD0"), 2f)
    val maxW = W - 200f
    // A prompt prefix and a trailing underscore are added before fitting, so the cursor wraps
    // along with the last line. This string, not the scene text, is passed as the first argument.
    val body = "> ${text}_"
    val layout = fit(
        body,
        fonts.mono,
        maxW,
        800f,
        maxSize = 108f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.35f,
    )
    draw(layout, 100f, 720f - layout.height / 2f)
    label("// $FOOTER", 100f, 1320f, 36f, INK_SOFT, fonts.mono)
}

internal fun CoverScene.drawPosterBlack() {
    fill(WHITE)
    rect(0f, 0f, W, 36f, XHS_RED)
    val maxW = W - 180f
    val layout = fit(
        typeface = fonts.huangyou,
        maxWidth = maxW,
        maxHeight = 820f,
        maxSize = 175f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.12f,
    )
    // The text is anchored at top 300 rather than centered; with maxHeight 820 its box reaches
    // 1120, above the bottom rule at 1250.
    draw(layout, 90f, 300f)
    rect(90f, H - 190f, W - 90f, H - 186f, INK)
    label("$FOOTER ↓", 90f, H - 110f, 42f, INK_SOFT, fonts.sans)
    label(coverDateLabel(), W - 90f, H - 110f, 42f, INK_SOFT, fonts.sans, Paint.Align.RIGHT)
}

internal fun CoverScene.drawMagazineRed() {
    fill(XHS_RED)
    val frame = RectF(60f, 60f, W - 60f, H - 60f)
    // A 6-wide white frame, inset 60 on every side, with square corners.
    strokeRect(frame, 0f, WHITE, 6f)
    label("今 日 安 利", W / 2f, 220f, 44f, WHITE, fonts.sans, Paint.Align.CENTER, alpha = 230)
    drawCentered(
        fit(typeface = fonts.huangyou, maxWidth = W - 220f, maxHeight = 760f, maxSize = 170f, color = WHITE),
        W / 2f,
        720f,
    )
    label("名字在评论区", W / 2f, H - 150f, 44f, WHITE, fonts.sans, Paint.Align.CENTER, alpha = 230)
}

internal fun CoverScene.drawBigNumber() {
    fill(Color.parseColor("#FFF4D6"))
    val num = "3"
    val numSize = 520f
    label(num, 80f, 560f, numSize, XHS_RED, fonts.huangyou)
    // The caption's x comes from the measured width of the big digit, so it starts 24 units past
    // the digit's end whatever the glyph's width.
    val numW = measure(num, numSize, fonts.huangyou)
    label("个理由", numW + 80f + 24f, 540f, 96f, INK, fonts.kuaile)
    val maxW = W - 180f
    val layout = fit(
        typeface = fonts.huangyou,
        maxWidth = maxW,
        maxHeight = 520f,
        maxSize = 130f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.15f,
    )
    // The body starts at 660, 100 below the digit's baseline.
    draw(layout, 90f, 660f)
    label("$FOOTER 👇", 90f, H - 110f, 42f, INK_SOFT, fonts.sans)
}

internal fun CoverScene.drawYellowBlock() {
    fill(Color.parseColor("#FFE14D"))
    val block = RectF(90f, 300f, W - 90f, 1140f)
    // A hard drop shadow: a dark rectangle shifted 18 right and down, then the block in the
    // background color on top of it. This leaves an 18-wide dark edge on the right and bottom, and
    // the border stroke comes last.
    rect(block.left + 18f, block.top + 18f, block.right + 18f, block.bottom + 18f, INK)
    rect(block.left, block.top, block.right, block.bottom, Color.parseColor("#FFE14D"))
    strokeRect(block, 0f, INK, 10f)
    drawCentered(
        fit(typeface = fonts.huangyou, maxWidth = block.width() - 120f, maxHeight = block.height() - 120f, maxSize = 160f),
        block.centerX(),
        block.centerY(),
    )
    label("名字在评论区", W / 2f, H - 150f, 46f, INK, fonts.sans, Paint.Align.CENTER, fakeBold = true)
}

internal fun CoverScene.drawSplitHalf() {
    // The background splits at 880, and the text is centered at 440, the middle of the top band.
    rect(0f, 0f, W, 880f, Color.parseColor("#2F5D50"))
    rect(0f, 880f, W, H, Color.parseColor("#FBF6EA"))
    drawCentered(
        fit(typeface = fonts.kuaile, maxWidth = W - 180f, maxHeight = 700f, maxSize = 150f, color = WHITE),
        W / 2f,
        440f,
    )
    label("👇 名字在评论区", W / 2f, 1090f, 54f, INK, fonts.sans, Paint.Align.CENTER, fakeBold = true)
    label("安卓 iOS 都有", W / 2f, 1180f, 40f, INK_SOFT, fonts.sans, Paint.Align.CENTER)
}

internal fun CoverScene.drawOutlineStroke() {
    fill(Color.parseColor("#FF7A59"))
    val layout = fit(typeface = fonts.huangyou, maxWidth = W - 200f, maxHeight = 860f, maxSize = 170f, lineGap = 1.2f)
    // The same layout is drawn twice with its paint changed in between: first a 24-wide,
    // round-joined dark stroke, then a white fill over it. The fill covers the inner half of the
    // stroke and leaves a 12-wide outline; in the reverse order the stroke would hide the fill's
    // edges.
    layout.paint.apply {
        style = Paint.Style.STROKE
        strokeWidth = 24f
        strokeJoin = Paint.Join.ROUND
        color = INK
    }
    drawCentered(layout, W / 2f, 720f)
    // Only style and color are reset; stroke width and join stay set but have no effect on a fill.
    layout.paint.apply {
        style = Paint.Style.FILL
        color = WHITE
    }
    drawCentered(layout, W / 2f, 720f)
    footer(color = WHITE, typeface = fonts.sans, textSize = 44f)
}

internal fun CoverScene.drawDiagonalSticker() {
    fill(Color.parseColor("#CFE8F3"))
    // The stripes are laid out in a frame turned 45° about the canvas center. Their span (-1200 to
    // 2400 across, -1200 to 2600 down) is far larger than the canvas, so the turned stripes still
    // reach every corner. They are 14 wide every 64, which makes 57 stripes.
    rotated(45f, W / 2f, H / 2f) {
        var x = -1200f
        while (x < 2400f) {
            rect(x, -1200f, x + 14f, 2600f, WHITE, 110)
            x += 64f
        }
    }
    val sticker = RectF(140f, 380f, W - 140f, 1060f)
    rotated(-8f, sticker.centerX(), sticker.centerY()) {
        shadow(sticker, 40f, 12f, 22f, 40)
        roundRect(sticker, 40f, WHITE)
        // inset shrinks a copy by 20 on each side, which leaves a 20-wide white rim around the
        // pink face.
        val inner = RectF(sticker).apply { inset(20f, 20f) }
        roundRect(inner, 28f, Color.parseColor("#FF6B8A"))
        val wordArt = fit(
            typeface = fonts.kuaile,
            maxWidth = inner.width() - 120f,
            maxHeight = inner.height() - 120f,
            maxSize = 140f,
            color = WHITE,
        )
        wordArt.paint.setShadowLayer(8f, 0f, 5f, Color.argb(110, 0, 0, 0))
        drawCentered(wordArt, inner.centerX(), inner.centerY())
    }
    footer(y = 1310f, color = INK)
}

internal fun CoverScene.drawMixedSize() {
    fill(Color.parseColor("#FFF7E8"))
    // splitCoverLead splits the text into a lead and a body; an empty lead is replaced by a fixed
    // tag.
    val (lead, body) = splitCoverLead(text)
    val tag = lead.ifEmpty { "亲测总结 👇" }
    val bodyLayout = fit(
        body,
        fonts.huangyou,
        W - 180f,
        700f,
        maxSize = 175f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.12f,
    )
    val tagLayout = fit(
        tag,
        fonts.sans,
        W - 180f,
        200f,
        maxSize = 64f,
        minSize = 40f,
        color = INK_SOFT,
        align = Layout.Alignment.ALIGN_NORMAL,
    )
    // Tag, a 70 gap and body are stacked and centered as one block on 720. Example: a tag of 80
    // and a body of 400 give blockH 550, top 445, a red bar at 553–561 and the body from 595.
    val blockH = tagLayout.height + 70f + bodyLayout.height
    val blockTop = 720f - blockH / 2f
    draw(tagLayout, 90f, blockTop)
    val barTop = blockTop + tagLayout.height + 28f
    rect(90f, barTop, 250f, barTop + 8f, XHS_RED)
    draw(bodyLayout, 90f, blockTop + tagLayout.height + 70f)
    label("名字在评论区", 90f, H - 110f, 40f, INK_SOFT, fonts.sans)
}

internal fun CoverScene.drawSunsetBands() {
    val colors = listOf(
        "#FFB07C", "#FF8C69", "#F45B69", "#C94C7C", "#8A4D8C", "#4B3F8E",
    )
    // 1440 / 6 gives bands 240 high, painted top to bottom in list order.
    val bandH = H / colors.size
    colors.forEachIndexed { i, hex ->
        rect(0f, i * bandH, W, (i + 1) * bandH, Color.parseColor(hex))
    }
    val maxW = W - 200f
    val layout = fit(
        typeface = fonts.huangyou,
        maxWidth = maxW,
        maxHeight = 800f,
        maxSize = 160f,
        color = WHITE,
        lineGap = 1.15f,
    )
    layout.paint.setShadowLayer(18f, 0f, 8f, Color.argb(130, 0, 0, 0))
    drawCentered(layout, W / 2f, 720f)
    footer(y = 1310f, color = WHITE, typeface = fonts.sans, textSize = 44f, alpha = 235)
}

internal fun CoverScene.drawMinimalBar() {
    fill(WHITE)
    val barX = 90f
    val barW = 22f
    val gap = 48f
    val layout = fit(
        typeface = fonts.sans,
        maxWidth = 800f,
        maxHeight = 760f,
        maxSize = 128f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.25f,
        boldIfAvailable = true,
    )
    // The bar is exactly as tall as the text block and starts at the same y, 380; the text begins
    // at x 160 (90 + 22 + 48).
    rect(barX, 380f, barX + barW, 380f + layout.height, XHS_RED)
    draw(layout, barX + barW + gap, 380f)
    label(FOOTER, barX + barW + gap, 1320f, 38f, INK_SOFT, fonts.sans)
}

internal fun CoverScene.drawMinimalDot() {
    fill(Color.parseColor("#FAFAF7"))
    canvas.drawCircle(W / 2f, 400f, 18f, paint(XHS_RED))
    val layout = fit(typeface = fonts.songti, maxWidth = W - 260f, maxHeight = 640f, maxSize = 120f, lineGap = 1.3f)
    drawCentered(layout, W / 2f, 720f)
    // The 280-wide divider sits 70 below the point 720 + half the layout height.
    val lineY = 70f + (layout.height / 2f + 720f)
    rect(W / 2f - 140f, lineY, W / 2f + 140f, lineY + 2f, INK, 90)
    footer(typeface = fonts.songti, textSize = 36f)
}

internal fun CoverScene.drawQuoteMarks() {
    fill(Color.parseColor("#FBF6EA"))
    // The opening mark is left-anchored near the top left, and the closing mark is right-aligned
    // at W-100 near the bottom; together they bracket text centered at 740.
    label("“", 100f, 480f, 380f, XHS_RED, fonts.mincho, alpha = 210)
    val layout = fit(typeface = fonts.mincho, maxWidth = W - 300f, maxHeight = 600f, maxSize = 128f, lineGap = 1.3f)
    drawCentered(layout, W / 2f, 740f)
    label("”", W - 100f, 1240f, 380f, XHS_RED, fonts.mincho, Paint.Align.RIGHT, alpha = 210)
    footer("— $FOOTER —", 1330f, typeface = fonts.mincho, textSize = 38f)
}

internal fun CoverScene.drawSerifElegant() {
    fill(Color.parseColor("#E9EEE6"))
    // A hairline frame at alpha 110, inset 70 on every side.
    strokeRect(RectF(70f, 70f, W - 70f, H - 70f), 0f, INK, 3f, 110)
    label("◇", W / 2f, 330f, 40f, INK_SOFT, fonts.songti, Paint.Align.CENTER)
    val layout = fit(
        typeface = fonts.mincho,
        maxWidth = W - 280f,
        maxHeight = 640f,
        maxSize = 128f,
        lineGap = 1.35f,
        letterSpacing = 0.05f,
    )
    drawCentered(layout, W / 2f, 720f)
    label("◇", W / 2f, 1160f, 40f, INK_SOFT, fonts.songti, Paint.Align.CENTER)
    label(FOOTER, W / 2f, 1300f, 36f, INK_SOFT, fonts.songti, Paint.Align.CENTER, letterSpacing = 0.2f)
}

internal fun CoverScene.drawTopLeftHeadline() {
    fill(WHITE)
    val x = 90f
    val layout = fit(
        typeface = fonts.huangyou,
        maxWidth = W - x * 2,
        maxHeight = 820f,
        maxSize = 150f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.15f,
    )
    draw(layout, x, 180f)
    // The rule sits 50 below the bottom of the text block (top 180 + layout height).
    val lineY = layout.height + 180f + 50f
    rect(x, lineY, x + 310f, lineY + 5f, INK)
    label("名字在评论区 ↓", x, H - 120f, 40f, INK_SOFT, fonts.sans)
    label("01", W - x, H - 110f, 64f, INK_SOFT, fonts.huangyou, Paint.Align.RIGHT)
}

internal fun CoverScene.drawSoftGradient() {
    gradient(0f, 0f, W, H, Color.parseColor("#FFD6C2"), Color.parseColor("#D8C8F5"))
    val card = RectF(120f, 330f, 960f, 1110f)
    // The shadow is painted first, then the card at alpha 235, which lets a little of the shadow
    // and gradient show through.
    shadow(card, 40f, 0f, 20f, 30)
    roundRect(card, 40f, WHITE, 235)
    drawCentered(
        fit(typeface = fonts.wenkai, maxWidth = 700f, maxHeight = 620f, maxSize = 130f, lineGap = 1.25f),
        card.centerX(),
        card.centerY(),
    )
    footer(y = 1290f, typeface = fonts.wenkai)
}

internal fun CoverScene.drawDarkMode() {
    fill(Color.parseColor("#141414"))
    val layout = fit(
        typeface = fonts.sans,
        maxWidth = W - 200f,
        maxHeight = 760f,
        maxSize = 140f,
        color = WHITE,
        lineGap = 1.2f,
        boldIfAvailable = true,
    )
    // Left and top are worked out by hand so the underline can reuse them; the layout's line
    // bounds are relative to it and need the left offset added.
    val left = W / 2f - layout.width / 2f
    val top = 720f - layout.height / 2f
    draw(layout, left, top)
    val lastIdx = layout.lineCount - 1
    val underlineY = top + layout.getLineBaseline(lastIdx) + 30f
    // The underline is 12 high, 30 below the last line's baseline, and spans only that line.
    rect(layout.getLineLeft(lastIdx) + left, underlineY, left + layout.getLineRight(lastIdx), 12f + underlineY, XHS_RED)
    emoji("🌙", W - 120f, 150f, 64f)
    footer(color = Color.parseColor("#9A9A9A"), typeface = fonts.sans)
}

internal fun CoverScene.drawDarkNeon() {
    fill(Color.parseColor("#0F1A2B"))
    grid(90f, Color.parseColor("#1E2D45"), 2f)
    val neon = Color.parseColor("#5CF5C8")
    val layout = fit(
        typeface = fonts.huangyou,
        maxWidth = W - 200f,
        maxHeight = 760f,
        maxSize = 150f,
        color = neon,
        lineGap = 1.2f,
    )
    // Glow pass: the text is drawn blurred at alpha 200, then the mask filter and alpha are reset
    // and the text is drawn sharp on top. The reset has to come before the second draw, or both
    // passes come out blurred.
    layout.paint.maskFilter = android.graphics.BlurMaskFilter(30f, android.graphics.BlurMaskFilter.Blur.NORMAL)
    layout.paint.alpha = 200
    drawCentered(layout, W / 2f, 720f)
    layout.paint.maskFilter = null
    layout.paint.alpha = 255
    drawCentered(layout, W / 2f, 720f)
    footer(color = Color.parseColor("#7FA0C0"), typeface = fonts.sans)
}

internal fun CoverScene.drawDarkGradient() {
    // x0 and x1 are both 0, so the gradient runs straight down.
    gradient(0f, 0f, 0f, H, Color.parseColor("#2B1E4A"), Color.parseColor("#0E1C3A"))
    // 70 stars; nextInt(160) + 60 gives alpha from 60 to 219.
    repeat(70) {
        canvas.drawCircle(
            rnd(0f, W),
            rnd(0f, H),
            rnd(1.5f, 5f),
            paint(WHITE, random.nextInt(160) + 60),
        )
    }
    emoji("🌙", 150f, 220f, 80f)
    val layout = fit(
        typeface = fonts.xiaolai,
        maxWidth = W - 200f,
        maxHeight = 760f,
        maxSize = 150f,
        color = Color.parseColor("#FFF3D6"),
    )
    drawCentered(layout, W / 2f, 720f)
    footer(color = Color.parseColor("#B8B0CC"))
}

internal fun CoverScene.drawChalkboard() {
    fill(Color.parseColor("#8B5A2B"))
    val board = RectF(50f, 50f, W - 50f, H - 50f)
    rect(board.left, board.top, board.right, board.bottom, Color.parseColor("#2E4A3A"))
    strokeRect(board, 0f, Color.parseColor("#5A3A1A"), 14f)
    // 400 specks of chalk dust at alpha 10 to 34, kept 60 in from the canvas edges so they stay on
    // the board.
    repeat(400) {
        canvas.drawCircle(rnd(60f, W - 60f), rnd(60f, H - 60f), rnd(1f, 3f), paint(WHITE, random.nextInt(25) + 10))
    }
    val chalk = Color.parseColor("#F4F1E8")
    val layout = fit(typeface = fonts.kuaile, maxWidth = W - 220f, maxHeight = 760f, maxSize = 150f, color = chalk)
    val left = W / 2f - layout.width / 2f
    val top = 720f - layout.height / 2f
    draw(layout, left, top)
    // A rough chalk underline under the last line, using the same layout-relative offsets as the
    // dark-mode underline.
    roughLine(
        layout.getLineLeft(layout.lineCount - 1) + left,
        left + layout.getLineRight(layout.lineCount - 1),
        top + layout.getLineBaseline(layout.lineCount - 1) + 30f,
        4f, chalk, 8f, 190,
    )
    footer(y = H - 130f, color = chalk, alpha = 200)
}

internal fun CoverScene.drawSpeechBubble() {
    fill(Color.parseColor("#EDEDED"))
    val bubble = RectF(90f, 360f, W - 90f, 1000f)
    shadow(bubble, 60f, 0f, 14f, 22)
    roundRect(bubble, 60f, WHITE)
    val tail = Path().apply {
        // The tail starts 4 above the bubble's bottom, so the triangle overlaps the bubble without
        // a gap; the small bubble's tail does the same at its right edge.
        moveTo(200f, bubble.bottom - 4f)
        lineTo(180f, bubble.bottom + 80f)
        lineTo(290f, bubble.bottom - 4f)
        close()
    }
    canvas.drawPath(tail, paint(WHITE))
    drawCentered(
        fit(
            typeface = fonts.sans,
            maxWidth = 800f,
            maxHeight = 520f,
            maxSize = 130f,
            lineGap = 1.2f,
            boldIfAvailable = true,
        ),
        bubble.centerX(),
        bubble.centerY(),
    )
    val mine = RectF(520f, 1130f, W - 90f, 1240f)
    roundRect(mine, 40f, Color.parseColor("#95EC69"))
    val bubbleTail = Path().apply {
        moveTo(mine.right - 4f, mine.centerY() - 30f)
        lineTo(mine.right + 50f, mine.centerY())
        lineTo(mine.right - 4f, mine.centerY() + 30f)
        close()
    }
    canvas.drawPath(bubbleTail, paint(Color.parseColor("#95EC69")))
    label("同款举手 🙋", mine.centerX(), mine.centerY() + 16f, 44f, INK, fonts.sans, Paint.Align.CENTER)
}

internal fun CoverScene.drawChatThread() {
    fill(Color.parseColor("#F2F2F2"))
    val gray = Color.parseColor("#CFCFCF")
    label("22:41", W / 2f, 240f, 34f, Color.parseColor("#9A9A9A"), fonts.sans, Paint.Align.CENTER)
    val outW = measure("你们碎碎念都记在哪？", 48f, fonts.sans)
    // The outgoing bubble is as wide as the measured text plus 80 (40 padding per side), with its
    // right edge fixed at 950, just left of the avatar at 1000.
    val outBubble = RectF(W - 130f - outW - 80f, 300f, W - 130f, 410f)
    canvas.drawCircle(W - 80f, 355f, 40f, paint(gray))
    roundRect(outBubble, 24f, Color.parseColor("#95EC69"))
    label("你们碎碎念都记在哪？", outBubble.centerX(), outBubble.centerY() + 17f, 48f, INK, fonts.sans, Paint.Align.CENTER)

    val inLayout = fit(
        typeface = fonts.sans,
        maxWidth = 620f,
        maxHeight = 600f,
        maxSize = 96f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.2f,
        boldIfAvailable = true,
    )
    // The incoming bubble fits the widest line rather than layout.width, plus 80; its height is
    // the layout height plus 80, and the text is inset 40.
    val inLineW = (0 until inLayout.lineCount).maxOf { inLayout.getLineWidth(it) }
    val inBubble = RectF(130f, 470f, inLineW + 130f + 80f, inLayout.height + 470f + 80f)
    canvas.drawCircle(80f, inBubble.top + 55f, 40f, paint(gray))
    roundRect(inBubble, 24f, WHITE)
    draw(inLayout, inBubble.left + 40f, inBubble.top + 40f)

    val enW = measure("$FOOTER 👇", 44f, fonts.sans)
    // The third bubble sits 40 below the previous one, is 100 high, and its width comes from the
    // measured footer text.
    val enBubble = RectF(130f, inBubble.bottom + 40f, enW + 130f + 80f, inBubble.bottom + 140f)
    canvas.drawCircle(80f, enBubble.top + 50f, 40f, paint(gray))
    roundRect(enBubble, 24f, WHITE)
    label("$FOOTER 👇", enBubble.left + 40f, enBubble.centerY() + 15f, 44f, INK, fonts.sans)
}

internal fun CoverScene.drawPhoneFrame() {
    fill(Color.parseColor("#DCE3EA"))
    val phone = RectF(190f, 130f, W - 190f, H - 150f)
    shadow(phone, 90f, 0f, 24f, 40)
    roundRect(phone, 90f, Color.parseColor("#1E1E1E"))
    // The screen is inset 22 inside the 90-radius body; the notch is 180×32, and the text block
    // starts 248 below the screen top.
    val screen = RectF(phone.left + 22f, phone.top + 22f, phone.right - 22f, phone.bottom - 22f)
    roundRect(screen, 72f, WHITE)
    roundRect(
        RectF(screen.centerX() - 90f, screen.top + 16f, screen.centerX() + 90f, screen.top + 48f),
        16f,
        Color.parseColor("#1E1E1E"),
    )
    label("9:41", screen.left + 58f, screen.top + 84f, 34f, INK, fonts.sans, fakeBold = true)
    label(
        coverDateLabel(),
        screen.left + 58f,
        screen.top + 188f,
        40f,
        INK_SOFT,
        fonts.xiaolai,
    )
    val reading = fit(
        typeface = fonts.xiaolai,
        maxWidth = 560f,
        maxHeight = 720f,
        maxSize = 110f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.3f,
    )
    draw(reading, screen.left + 58f, screen.top + 248f)
    roundRect(
        RectF(
            screen.centerX() - 70f,
            screen.bottom - 36f,
            screen.centerX() + 70f,
            screen.bottom - 26f,
        ),
        5f,
        INK,
        120,
    )
    label("名字在评论区", W / 2f, H - 70f, 40f, INK_SOFT, fonts.sans, Paint.Align.CENTER)
}

internal fun CoverScene.drawEmojiCluster() {
    fill(Color.parseColor("#FFFBEF"))
    // The text box is 320 narrower than the canvas, which keeps the text clear of the side emoji.
    val reading = fit(typeface = fonts.kuaile, maxWidth = W - 320f, maxHeight = 600f, maxSize = 140f)
    drawCentered(reading, W / 2f, 720f)
    // Seven of the 12 emoji and seven of the 8 slots are chosen by shuffling with the scene's
    // random source and paired with zip. Each one gets ±20 jitter, a size from 90 to 130 and a
    // last random argument between -20 and 20.
    val emojis = listOf(
        "✨", "💌", "📒", "🌿", "\u2601\ufe0f", "💭", "🍋", "🫧", "🌙", "🍑", "⭐", "🎀",
    ).shuffled(random).take(7)
    val slots = listOf(
        150f to 200f, 540f to 150f, 930f to 220f, 95f to 720f,
        985f to 760f, 180f to 1240f, 560f to 1290f, 920f to 1230f,
    ).shuffled(random).take(7)
    emojis.zip(slots).forEach { (em, pos) ->
        emoji(em, pos.first + rnd(-20f, 20f), pos.second + rnd(-20f, 20f), rnd(90f, 130f), rnd(-20f, 20f))
    }
}

internal fun CoverScene.drawCornerLabels() {
    fill(WHITE)
    drawCentered(fit(typeface = fonts.huangyou, maxWidth = W - 220f, maxHeight = 700f, maxSize = 150f), W / 2f, 720f)
    // The badges are tilted ±6° about their own centers, (190, 160) and (W-190, 160), so they
    // mirror each other.
    rotated(-6f, 190f, 160f) {
        roundRect(RectF(70f, 110f, 310f, 210f), 14f, XHS_RED)
        label("亲测", 190f, 184f, 64f, WHITE, fonts.kuaile, Paint.Align.CENTER)
    }
    rotated(6f, W - 190f, 160f) {
        roundRect(RectF(W - 310f, 110f, W - 70f, 210f), 14f, Color.parseColor("#FFE14D"))
        label("码住", W - 190f, 184f, 64f, INK, fonts.kuaile, Paint.Align.CENTER)
    }
    // A radius of 48 on a 96-high bar gives fully rounded ends.
    val bar = RectF(290f, H - 220f, W - 290f, H - 124f)
    strokeRect(bar, 48f, INK, 5f)
    label("安卓 iOS 都有", bar.centerX(), bar.centerY() + 16f, 44f, INK, fonts.sans, Paint.Align.CENTER)
}

internal fun CoverScene.drawTapeLabel() {
    fill(Color.parseColor("#F6E7D8"))
    val layout = fit(
        typeface = fonts.sans,
        maxWidth = W - 280f,
        maxHeight = 700f,
        maxSize = 116f,
        color = WHITE,
        lineGap = 1.5f,
        boldIfAvailable = true,
    )
    val left = W / 2f - layout.width / 2f
    val top = 720f - layout.height / 2f
    rotated(-2f, W / 2f, H / 2f) {
        // Dark boxes are drawn behind each line of the white text; boxes and text share one -2°
        // rotation about the canvas center, with the boxes drawn first.
        for (i in 0 until layout.lineCount) {
            val box = lineBox(layout, i, left, top, 30f, 12f)
            rect(box.left, box.top, box.right, box.bottom, INK)
        }
        draw(layout, left, top)
    }
    footer()
}

internal fun CoverScene.drawRoundStamp() {
    fill(Color.parseColor("#FBF6EA"))
    drawCentered(
        fit(typeface = fonts.songti, maxWidth = 820f, maxHeight = 640f, maxSize = 128f, lineGap = 1.3f),
        W / 2f,
        660f,
    )

    val danger = Color.parseColor("#D6453D")
    val stampCx = W - 230f
    val stampCy = H - 270f
    val alpha = 215
    // Both rings and both words share a -15° rotation about the stamp center.
    rotated(-15f, stampCx, stampCy) {
        canvas.drawCircle(
            stampCx,
            stampCy,
            130f,
            paint(danger, alpha) {
                style = Paint.Style.STROKE
                strokeWidth = 9f
            },
        )
        canvas.drawCircle(
            stampCx,
            stampCy,
            104f,
            paint(danger, alpha) {
                style = Paint.Style.STROKE
                strokeWidth = 3f
            },
        )
        label("亲测", stampCx, stampCy - 6f, 60f, danger, fonts.kuaile, Paint.Align.CENTER, alpha)
        label("好用", stampCx, stampCy + 62f, 60f, danger, fonts.kuaile, Paint.Align.CENTER, alpha)
    }
    // 用底色小圆点打出印章的斑驳感
    repeat(60) {
        canvas.drawCircle(
            rnd(stampCx - 140f, stampCx + 140f),
            rnd(stampCy - 140f, stampCy + 140f),
            rnd(2f, 7f),
            paint(Color.parseColor("#FBF6EA"), 200),
        )
    }
    label(FOOTER, 120f, H - 140f, 36f, INK_SOFT, fonts.songti)
}

internal fun CoverScene.drawChecklist() {
    fill(WHITE)
    val layout = fit(
        typeface = fonts.huangyou,
        maxWidth = W - 200f,
        maxHeight = 480f,
        maxSize = 124f,
        align = Layout.Alignment.ALIGN_NORMAL,
        lineGap = 1.15f,
    )
    draw(layout, 100f, 200f)
    // The first row's baseline is 130 below the text block, and the rows are 120 apart. Each 56×56
    // box runs from 46 above the baseline to 10 below it, so it lines up with the 60-size label at
    // x 190.
    var y = 200f + layout.height + 130f
    for (item in listOf("干净", "好写", "有回应")) {
        val box = RectF(100f, y - 46f, 156f, y + 10f)
        strokeRect(box, 8f, INK, 6f)
        // A two-segment tick from the box's left-middle down to near the bottom and up to the
        // top-right corner.
        val tick = Path().apply {
            moveTo(box.left + 12f, box.centerY())
            lineTo(box.left + 24f, box.bottom - 12f)
            lineTo(box.right - 8f, box.top + 8f)
        }
        canvas.drawPath(
            tick,
            paint(XHS_RED) {
                style = Paint.Style.STROKE
                strokeWidth = 8f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            },
        )
        label(item, 190f, y, 60f, INK, fonts.sans)
        y += 120f
    }
    label("名字在评论区 ↓", 100f, H - 110f, 40f, INK_SOFT, fonts.sans)
}

internal fun CoverScene.drawBlobShapes() {
    fill(Color.parseColor("#FBF6EA"))
    val blobColors = listOf("#FFD9DF", "#DDF1D2", "#D9E8FF", "#FFF0A6").map { Color.parseColor(it) }.shuffled(random)
    // Three of the four spots are chosen at random, and each uses the shuffled color at its index,
    // so all three colors differ; each gets ±40 jitter and a radius from 240 to 360.
    listOf(200f to 320f, 880f to 420f, 300f to 1120f, 820f to 1080f)
        .shuffled(random).take(3).forEachIndexed { i, pos ->
            canvas.drawCircle(pos.first + rnd(-40f, 40f), pos.second + rnd(-40f, 40f), rnd(240f, 360f), paint(blobColors[i]))
        }
    drawCentered(
        fit(typeface = fonts.sans, maxWidth = W - 220f, maxHeight = 700f, maxSize = 140f, boldIfAvailable = true),
        W / 2f,
        720f,
    )
    footer(typeface = fonts.sans)
}
