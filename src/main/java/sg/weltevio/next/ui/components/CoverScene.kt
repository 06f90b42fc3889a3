/*
 * Draws one cover image onto a caller-supplied Canvas, picking the scene from the template and
 * laying out the given text. render dispatches on the template, and the helpers below supply
 * shared drawing steps (paints, rotated blocks, shadowed cards, tape, backgrounds, jagged and
 * hand-drawn paths) plus text tools that shrink text to fit a box and place it. The helpers assume
 * a 1080 by 1440 canvas: fills, gradients, grids, torn edges and the footer's centre x of 540 are
 * fixed to it. All jitter comes from one Random seeded from template and text, so each scene's
 * look depends on the order in which the helpers call rnd.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import sg.weltevio.next.ui.components.XhsCoverTemplate.*

internal class CoverScene(
    context: Context,
    val canvas: Canvas,
    val text: String,
    val template: XhsCoverTemplate,
) {
    val fonts = CoverFonts(context)
    // One generator serves the whole scene, so two scenes with equal seeds get the same sequence
    // of draws only if they make the same rnd calls in the same order.
    val random = Random(xhsCoverSeed(template, text))

    // Sends each template constant to its own drawing routine; each routine draws on this scene's
    // canvas.
    fun render() {
        when (template) {
            STICKY_NOTE -> drawStickyNote()
            WASHI_CORNERS -> drawWashiCorners()
            TORN_STRIP -> drawTornStrip()
            HIGHLIGHTER -> drawHighlighter()
            DOT_JOURNAL -> drawDotJournal()
            SCRAP_COLLAGE -> drawScrapCollage()
            PIN_BOARD -> drawPinBoard()
            NOTEBOOK_LINED -> drawNotebookLined()
            GRID_PAPER -> drawGridPaper()
            POLAROID -> drawPolaroid()
            INDEX_CARD -> drawIndexCard()
            NEWSPRINT -> drawNewsprint()
            TYPEWRITER -> drawTypewriter()

            POSTER_BLACK -> drawPosterBlack()
            MAGAZINE_RED -> drawMagazineRed()
            BIG_NUMBER -> drawBigNumber()
            YELLOW_BLOCK -> drawYellowBlock()
            SPLIT_HALF -> drawSplitHalf()
            OUTLINE_STROKE -> drawOutlineStroke()
            DIAGONAL_STICKER -> drawDiagonalSticker()
            MIXED_SIZE -> drawMixedSize()

            SUNSET_BANDS -> drawSunsetBands()
            MINIMAL_BAR -> drawMinimalBar()
            MINIMAL_DOT -> drawMinimalDot()
            QUOTE_MARKS -> drawQuoteMarks()
            SERIF_ELEGANT -> drawSerifElegant()
            TOP_LEFT_HEADLINE -> drawTopLeftHeadline()
            SOFT_GRADIENT -> drawSoftGradient()

            DARK_MODE -> drawDarkMode()
            DARK_NEON -> drawDarkNeon()
            DARK_GRADIENT -> drawDarkGradient()
            CHALKBOARD -> drawChalkboard()

            SPEECH_BUBBLE -> drawSpeechBubble()
            CHAT_THREAD -> drawChatThread()
            PHONE_FRAME -> drawPhoneFrame()
            EMOJI_CLUSTER -> drawEmojiCluster()

            CORNER_LABELS -> drawCornerLabels()
            TAPE_LABEL -> drawTapeLabel()
            ROUND_STAMP -> drawRoundStamp()
            CHECKLIST -> drawChecklist()
            BLOB_SHAPES -> drawBlobShapes()
        }
    }

    // Color is set before alpha because setting color also sets the alpha channel, so the alpha
    // argument wins; block runs last and can override both.
    fun paint(color: Int, alpha: Int = 255, block: Paint.() -> Unit = {}): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.alpha = alpha
            block()
        }

    fun fill(color: Int) = canvas.drawColor(color)

    // save and restore keep the rotation from leaking into later drawing, so calls can nest.
    fun rotated(degrees: Float, px: Float, py: Float, block: () -> Unit) {
        canvas.save()
        canvas.rotate(degrees, px, py)
        block()
        canvas.restore()
    }

    fun rect(l: Float, t: Float, r: Float, b: Float, color: Int, alpha: Int = 255) =
        canvas.drawRect(l, t, r, b, paint(color, alpha))

    fun roundRect(rect: RectF, radius: Float, color: Int, alpha: Int = 255) =
        canvas.drawRoundRect(rect, radius, radius, paint(color, alpha))

    fun strokeRect(rect: RectF, radius: Float, color: Int, width: Float, alpha: Int = 255) =
        canvas.drawRoundRect(
            rect,
            radius,
            radius,
            paint(color, alpha) {
                style = Paint.Style.STROKE
                strokeWidth = width
            },
        )

    // Copies rect before offsetting, so the caller's rect is left unchanged; with the defaults the
    // shadow is black at alpha 26, shifted 10 right and 18 down.
    fun shadow(rect: RectF, radius: Float, dx: Float = 10f, dy: Float = 18f, alpha: Int = 26) =
        canvas.drawRoundRect(
            RectF(rect).apply { offset(dx, dy) },
            radius,
            radius,
            paint(Color.BLACK, alpha),
        )

    // The shadow is drawn first so the card covers all of it except the offset edge.
    fun card(rect: RectF, radius: Float, color: Int, withShadow: Boolean = true) {
        if (withShadow) shadow(rect, radius)
        roundRect(rect, radius, color)
    }

    // The strip is centred on cx, cy and turned around that same point, so the angle changes its
    // tilt but not its position.
    fun tape(
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        angle: Float,
        color: Int = WHITE,
        alpha: Int = 150,
    ) = rotated(angle, cx, cy) {
        rect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, color, alpha)
    }

    // Paints the whole 1080 by 1440 canvas; CLAMP extends the end colors past the two endpoints.
    fun gradient(x0: Float, y0: Float, x1: Float, y1: Float, from: Int, to: Int) {
        val p = paint(WHITE)
        p.shader = LinearGradient(x0, y0, x1, y1, from, to, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, 1080f, 1440f, p)
    }

    // Dots start at start on both axes; with step 40 and start 40 they sit at x 40 to 1040 (26 per
    // row) and y 40 to 1400 (35 rows).
    fun dotGrid(
        step: Float,
        color: Int,
        alpha: Int,
        radius: Float = 3f,
        start: Float = 40f,
    ) {
        val p = paint(color, alpha)
        var y = start
        while (y < 1440f) {
            var x = start
            while (x < 1080f) {
                canvas.drawCircle(x, y, radius, p)
                x += step
            }
            y += step
        }
    }

    // Each bar runs from y down to y + width, repeating every step until y reaches 1440.
    fun hLines(
        step: Float,
        startY: Float,
        color: Int,
        width: Float,
        left: Float = 0f,
        right: Float = 1080f,
    ) {
        val p = paint(color)
        var y = startY
        while (y < 1440f) {
            canvas.drawRect(left, y, right, y + width, p)
            y += step
        }
    }

    // Horizontal lines are drawn first and vertical lines over them, both starting at 0.
    fun grid(step: Float, color: Int, width: Float) {
        val p = paint(color)
        var y = 0f
        while (y < 1440f) {
            canvas.drawRect(0f, y, 1080f, y + width, p)
            y += step
        }
        var x = 0f
        while (x < 1080f) {
            canvas.drawRect(x, 0f, x + width, 1440f, p)
            x += step
        }
    }

    // nextFloat is in [0, 1), so the result lies in [a, b); each call advances the shared
    // generator.
    fun rnd(a: Float, b: Float): Float = a + random.nextFloat() * (b - a)

    // Shrinks the text size in steps of 6 until the layout fits the box and the natural line count.
    fun fit(
        text: String = this.text,
        typeface: Typeface,
        maxWidth: Float,
        maxHeight: Float,
        maxSize: Float,
        minSize: Float = 52f,
        color: Int = INK,
        align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
        lineGap: Float = 1.15f,
        boldIfAvailable: Boolean = false,
        letterSpacing: Float = 0f,
    ): StaticLayout {
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                this.typeface = typeface
                this.isFakeBoldText = boldIfAvailable
                this.letterSpacing = letterSpacing
            }
        val naturalLines = coverNaturalLines(text)
        // Worked case: maxSize 100 with minSize 52 tries 100, 94, 88 and so on down to 52; at 52
        // the layout is returned even if it still overflows.
        var size = maxSize
        while (true) {
            paint.textSize = size
            val layout =
                StaticLayout.Builder
                    .obtain(text, 0, text.length, paint, maxWidth.toInt())
                    .setAlignment(align)
                    .setLineSpacing(0f, lineGap)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    .build()
            // Width is checked as well as height, so any line measured wider than the box also
            // forces a smaller size.
            val widestLine = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
            if (layout.height <= maxHeight &&
                widestLine <= maxWidth &&
                layout.lineCount <= naturalLines
            ) {
                return layout
            }
            // A maxSize at or below minSize gets one attempt only.
            if (size <= minSize) return layout
            // coerceAtLeast makes the last step land exactly on minSize, so 97 goes 91, 85, ...
            // 55, then 52.
            size = (size - 6f).coerceAtLeast(minSize)
        }
    }

    // StaticLayout draws from the origin, so the canvas is moved to left, top for the call and
    // restored after.
    fun draw(layout: StaticLayout, left: Float, top: Float) {
        canvas.save()
        canvas.translate(left, top)
        layout.draw(canvas)
        canvas.restore()
    }

    // Takes cx, cy as the layout's centre, using its full width rather than the width of its text.
    fun drawCentered(layout: StaticLayout, cx: Float, cy: Float) =
        draw(layout, cx - layout.width / 2f, cy - layout.height / 2f)

    // The box uses the paint's ascent and descent, not the line's top and bottom. This keeps the
    // lineGap spacing out of it. ascent is negative, so it lifts the top above the baseline.
    fun lineBox(layout: StaticLayout, line: Int, left: Float, top: Float, padX: Float = 0f, padY: Float = 0f): RectF {
        val metrics = layout.paint.fontMetrics
        // getLineBaseline is relative to the layout's top, so top must be where the layout was
        // drawn.
        val baseline = top + layout.getLineBaseline(line)
        return RectF(
            left + layout.getLineLeft(line) - padX,
            baseline + metrics.ascent - padY,
            left + layout.getLineRight(line) + padX,
            baseline + metrics.descent + padY,
        )
    }

    // y is the text baseline, and x is the left, centre or right edge depending on align.
    fun label(
        text: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        typeface: Typeface,
        align: Paint.Align = Paint.Align.LEFT,
        alpha: Int = 255,
        letterSpacing: Float = 0f,
        fakeBold: Boolean = false,
    ) {
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                this.alpha = alpha
                textSize = size
                this.typeface = typeface
                textAlign = align
                this.letterSpacing = letterSpacing
                isFakeBoldText = fakeBold
            }
        canvas.drawText(text, x, y, paint)
    }

    fun measure(text: String, size: Float, typeface: Typeface, fakeBold: Boolean = false): Float {
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                this.typeface = typeface
                isFakeBoldText = fakeBold
            }
        return paint.measureText(text)
    }

    // The baseline sits 0.36 of size below cy, so for size 100 it lands 36 px under cy; the glyph
    // turns around cx, cy.
    fun emoji(glyph: String, cx: Float, cy: Float, size: Float, rotation: Float = 0f) {
        val paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT
            }
        rotated(rotation, cx, cy) {
            canvas.drawText(glyph, cx, cy + size * 0.36f, paint)
        }
    }

    // x 540 is the middle of the 1080 wide canvas, so the default text is centred horizontally.
    fun footer(
        text: String = "名字在评论区",
        y: Float = 1300f,
        color: Int = INK_SOFT,
        typeface: Typeface = fonts.xiaolai,
        textSize: Float = 40f,
        alpha: Int = 255,
    ) = label(text, 540f, y, textSize, color, typeface, Paint.Align.CENTER, alpha)

    // Builds a closed band whose top and bottom edges jitter up and down; the extra points at x
    // -20 and 1100 reach past both sides so no gap shows at the edges.
    fun tornPath(top: Float, bottom: Float, jitter: Float, step: Float = 36f): Path =
        Path().apply {
            moveTo(-20f, top)
            var x = 0f
            // With the default step 36 this edge has 31 points, x 0 to 1080, each using one rnd
            // call.
            while (x <= 1080f) {
                lineTo(x, top + rnd(-jitter, jitter))
                x += step
            }
            lineTo(1100f, top)
            lineTo(1100f, bottom)
            // The bottom edge runs right to left so the outline closes without crossing itself,
            // using another 31 rnd calls by default.
            x = 1080f
            while (x >= 0f) {
                lineTo(x, bottom + rnd(-jitter, jitter))
                x -= step
            }
            lineTo(-20f, bottom)
            close()
        }

    // Draws an open wobbly stroke with a vertex every 30 px plus both ends; x0 100 and x1 200 give
    // points at 100, 130, 160, 190 and 200, five rnd calls.
    fun roughLine(
        x0: Float,
        x1: Float,
        y: Float,
        jitter: Float,
        color: Int,
        width: Float,
        alpha: Int = 255,
    ) {
        val p =
            Path().apply {
                moveTo(x0, y + rnd(-jitter, jitter))
                var x = x0 + 30f
                while (x < x1) {
                    lineTo(x, y + rnd(-jitter, jitter))
                    x += 30f
                }
                lineTo(x1, y + rnd(-jitter, jitter))
            }
        canvas.drawPath(
            p,
            paint(color, alpha) {
                // Round caps and joins soften the corners where the jittered segments meet.
                style = Paint.Style.STROKE
                strokeWidth = width
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            },
        )
    }
}
