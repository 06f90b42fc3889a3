/*
 * Renders invitation share images onto a caller-supplied Android Canvas in one of ten visual
 * styles. Each public draw method first fills the whole background, then layers shapes, text and
 * the invite code from InvitationShareContent. Every coordinate is written in design units and
 * goes through toPixels, so the layout grows with the canvas width, while designHeight lets
 * footers sit at a fixed distance from the bottom edge. All helpers share one Paint and set the
 * properties they need before each draw, so they can be called in any order.
 * InvitationImageFormat.FULL adds extra blocks and pushes content lower; any other format draws a
 * shorter layout.
 */
package sg.weltevio.next.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Draws invitation share images laid out on a 390-unit-wide design grid, scaled to the canvas width.
internal class InvitationArtboard(
    private val canvas: Canvas,
    width: Int,
    height: Int,
    private val brandLogo: Bitmap?
) {
    /**
     * Pixels per design unit. For a 1080-pixel-wide canvas this is 1080 / 390 ≈ 2.769, so design x
     * 195 lands at pixel 540, the horizontal center.
     */
    private val scale = width / 390f
    /**
     * Canvas height in design units, used to anchor footers to the bottom. For example, 1080×1920
     * gives 1920 / 2.769 ≈ 693.3, so drawNight's footer starts at about 607.3.
     */
    private val designHeight = height / scale
    /**
     * One Paint is shared by every helper. Each helper writes style and color itself, so only
     * properties that no helper resets, such as isFilterBitmap, carry over from one draw to the
     * next.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    /**
     * The code block moves from y 140 down to 265 in FULL, which leaves room for the stat cards at
     * y 596. Those cards are drawn only in FULL.
     */
    fun drawNight(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#0B0B0E"))
        text("碎碎念 App", 28f, 38f, 17f, c("#F5F4F2"), bold = true)
        circle(20f, 32f, 5f, c("#FF2D6F"))
        val codeY = if (format == InvitationImageFormat.FULL) 265f else 140f
        text("我 的 邀 请 码", 28f, codeY, 12f, c("#8A8A93"))
        text(content.code, 28f, codeY + 58f, codeSize(content.code, 46f), c("#F5F4F2"), bold = true, mono = true)
        // Accent underline, 56 units wide and 3 units tall, starting 18 units below the code's
        // baseline.
        roundRect(28f, codeY + 76f, 84f, codeY + 79f, 2f, c("#FF2D6F"))
        multiline("这个碎碎念 App 不错啊！\n用文字与真实生活，遇见同频灵魂。", 28f, codeY + 112f, 14f, 25f, c("#C9C9CF"))
        if (format == InvitationImageFormat.FULL) {
            statCards(content, 28f, 596f)
        }
        brandFooter(true, designHeight - 86f)
    }

    fun drawSignal(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#07080C"))
        text("SIGNAL · 同频", 28f, 38f, 11f, c("#5B5F6E"), mono = true)
        text("REC ●", 362f, 38f, 11f, c("#FF2D6F"), mono = true, align = Paint.Align.RIGHT)
        val centerY = if (format == InvitationImageFormat.FULL) 285f else 180f
        // Bars are 12 units apart starting at x 78, so the 20th bar starts at 78 + 19 × 12 = 306
        // and ends at 311.
        val waveHeights = intArrayOf(12, 26, 48, 80, 104, 72, 38, 90, 58, 20, 44, 96, 66, 30, 14, 52, 84, 40, 22, 10)
        waveHeights.forEachIndexed { index, height ->
            val x = 78f + index * 12f
            // Each bar is centered on centerY, and taller bars are more opaque. A height of 10
            // gives alpha ≈ 0.46; a height of 104 gives 1.01, which roundRect clamps to 1.
            roundRect(x, centerY - height / 2f, x + 5f, centerY + height / 2f, 3f, c("#FF2D6F"), 0.4f + height / 170f)
        }
        text("FREQ LOCKED · 同频信号已捕获", 195f, centerY + 86f, 10f, c("#5B5F6E"), mono = true, align = Paint.Align.CENTER)
        // The code card is 105 units tall and starts 116 units below the waveform's center line.
        val cardTop = centerY + 116f
        strokeRoundRect(28f, cardTop, 362f, cardTop + 105f, 14f, c("#292B35"))
        text("我的邀请码", 195f, cardTop + 33f, 11f, c("#8A8A93"), align = Paint.Align.CENTER)
        text(content.code, 195f, cardTop + 77f, codeSize(content.code, 37f), c("#F5F4F2"), bold = true, mono = true, align = Paint.Align.CENTER)
        if (format == InvitationImageFormat.FULL) {
            multiline("注册时输入邀请码，\n你我都能免费获得 Pro 权益。", 195f, 600f, 13f, 23f, c("#8A8A93"), align = Paint.Align.CENTER)
        }
        brandFooter(true, designHeight - 76f, compact = true)
    }

    fun drawTicket(content: InvitationShareContent, format: InvitationImageFormat) {
        val cream = c("#F6F0E1")
        val darkText = c("#1C1A16")
        val gray = c("#8A8271")
        canvas.drawColor(c("#141418"))
        // FULL makes the ticket 528 units tall (126 to 654); otherwise it is 444 units tall (38 to
        // 482).
        val ticketTop = if (format == InvitationImageFormat.FULL) 126f else 38f
        val ticketBottom = if (format == InvitationImageFormat.FULL) 654f else 482f
        roundRect(24f, ticketTop, 366f, ticketBottom, 14f, cream)
        text("碎碎念 App", 50f, ticketTop + 48f, 20f, darkText, bold = true)
        text("ADMIT ONE", 340f, ticketTop + 46f, 10f, gray, align = Paint.Align.RIGHT)
        multiline("一张通往同频灵魂的入场券。\n凭此码注册，免费解锁 Pro 权益。", 50f, ticketTop + 85f, 13f, 23f, c("#5A5343"))
        if (format == InvitationImageFormat.FULL) {
            text("DATE", 50f, ticketTop + 168f, 9f, gray)
            // The date is formatted with the device locale at draw time, so renders made on
            // different days differ.
            text(SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date()), 50f, ticketTop + 187f, 11f, darkText, bold = true)
            text("SEAT", 174f, ticketTop + 168f, 9f, gray)
            text("同频区 53 排", 174f, ticketTop + 187f, 11f, darkText, bold = true)
        }
        // Tear line position: 126 + 230 = 356 in FULL, and 38 + 175 = 213 otherwise.
        val tearY = ticketTop + if (format == InvitationImageFormat.FULL) 230f else 175f
        dashedLine(28f, tearY, 362f, tearY, c("#C9BFA6"))
        // These circles use the background color and are drawn after the cream ticket, so they cut
        // half-round notches into its edges. Drawing them before the ticket would hide them.
        circle(24f, tearY, 11f, c("#141418"))
        circle(366f, tearY, 11f, c("#141418"))
        text("INVITE CODE", 50f, tearY + 52f, 9f, gray, mono = true)
        text(content.code, 50f, tearY + 89f, codeSize(content.code, 30f), darkText, bold = true, mono = true)
        logo(316f, tearY + 68f, 46f, c("#FF2D6F"), c("#FFFFFF"))
        // Decorative barcode. Its pattern is fixed and does not depend on the code.
        barcode(50f, tearY + 120f, 290f, 34f, darkText)
    }

    fun drawMemberPass(content: InvitationShareContent, format: InvitationImageFormat) {
        val cardColor = c("#F5F4F2")
        canvas.drawColor(c("#101014"))
        // Height of the lanyard strip hanging from the top edge. The card starts 4 units below it.
        val stripHeight = if (format == InvitationImageFormat.FULL) 116f else 54f
        roundRect(187f, 0f, 203f, stripHeight, 2f, c("#E52361"))
        roundRect(175f, stripHeight - 6f, 215f, stripHeight + 8f, 4f, c("#2A2A31"))
        val cardTop = stripHeight + 4f
        // The card is at most 410 units tall and must end 36 units above the bottom edge. For
        // example, with FULL and designHeight 693.3, cardTop is 120, and min(657.3, 530) gives
        // 530.
        val cardBottom = minOf(designHeight - 36f, cardTop + 410f)
        roundRect(36f, cardTop, 354f, cardBottom, 18f, cardColor)
        text("碎碎念 App", 60f, cardTop + 47f, 16f, c("#17171B"), bold = true)
        text("MEMBER PASS", 330f, cardTop + 45f, 9f, c("#9A9AA2"), align = Paint.Align.RIGHT)
        circle(90f, cardTop + 119f, 29f, c("#FF2D6F"))
        text("频", 90f, cardTop + 129f, 24f, c("#FFFFFF"), bold = true, align = Paint.Align.CENTER)
        // The name is cut to its first 12 UTF-16 characters so that it stays inside the card.
        text(content.userName.take(12), 132f, cardTop + 113f, 17f, c("#17171B"), bold = true)
        text("同频社区 · 正式成员", 132f, cardTop + 137f, 11f, c("#8A8A93"))
        line(60f, cardTop + 174f, 330f, cardTop + 174f, c("#E4E2DC"))
        text("INVITE CODE", 60f, cardTop + 204f, 9f, c("#9A9AA2"), mono = true)
        text(content.code, 60f, cardTop + 246f, codeSize(content.code, 32f), c("#17171B"), bold = true, mono = true)
        logo(84f, cardTop + 310f, 48f, c("#FF2D6F"), c("#FFFFFF"))
        multiline("想找日记 App？用这个！\n注册输入邀请码，免费得 Pro", 120f, cardTop + 306f, 11f, 19f, c("#76767F"))
        if (format == InvitationImageFormat.FULL) {
            multiline("好的作品值得被分享，\n优秀用户需要被感谢。", 195f, 690f, 12f, 21f, c("#5B5B63"), align = Paint.Align.CENTER)
        }
    }

    fun drawTerminal(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#050705"))
        val green = c("#38FF7A")
        circle(30f, 31f, 5f, c("#2A3A2E"))
        circle(46f, 31f, 5f, c("#2A3A2E"))
        circle(62f, 31f, 5f, green)
        // FULL starts the console output 18 units lower, at 92 instead of 74.
        val top = if (format == InvitationImageFormat.FULL) 92f else 74f
        text("$ invite --generate", 26f, top, 12f, c("#2F9E56"), mono = true)
        text("> scanning for kindred souls…", 26f, top + 30f, 12f, c("#2F9E56"), mono = true)
        text("> frequency locked.", 26f, top + 60f, 12f, green, mono = true)
        strokeRoundRect(26f, top + 88f, 364f, top + 200f, 8f, c("#1F4A2E"))
        text("# INVITE_CODE", 46f, top + 122f, 10f, c("#2F9E56"), mono = true)
        text(content.code, 46f, top + 173f, codeSize(content.code, 35f), green, bold = true, mono = true)
        text("> reward: free PRO unlocked", 26f, top + 237f, 12f, c("#2F9E56"), mono = true)
        if (format == InvitationImageFormat.FULL) {
            // Extra lines for FULL only, showing the invite count and reward days straight from
            // the content.
            text("> invited: ${content.usedCount} · earned: ${content.rewardDays}d", 26f, top + 270f, 12f, c("#2F9E56"), mono = true)
            text("> share this code. find your people.", 26f, top + 303f, 12f, c("#2F9E56"), mono = true)
        }
        // The prompt line follows the last printed line: 92 + 344 = 436 in FULL, and 74 + 278 =
        // 352 otherwise.
        text("$ █", 26f, top + if (format == InvitationImageFormat.FULL) 344f else 278f, 13f, green, mono = true)
        brandFooter(true, designHeight - 76f, compact = true, accent = green)
    }

    fun drawMinimal(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#FAFAF8"))
        text("碎碎念 App", 30f, 44f, 13f, c("#17171B"), bold = true)
        val centerY = if (format == InvitationImageFormat.FULL) 250f else 142f
        text("邀 请 码", 30f, centerY, 11f, c("#9A9AA2"))
        text(content.code, 30f, centerY + 64f, codeSize(content.code, 48f), c("#17171B"), bold = true, mono = true)
        multiline("想找日记 App？用这个！\n注册时输入这串字符，\n免费得到 Pro。", 30f, centerY + 110f, 14f, 27f, c("#5B5B63"))
        val footer = if (format == InvitationImageFormat.FULL) {
            "同频匹配 · 匿名聊天 · 深度连接\n数万人已在这里找到同频的人"
        } else {
            "同频匹配 · 匿名聊天 · 深度连接"
        }
        // The footer is anchored from the bottom. In FULL, its two lines sit at designHeight − 65
        // and − 48. The single-line version sits at − 57.
        multiline(footer, 30f, designHeight - if (format == InvitationImageFormat.FULL) 65f else 57f, 9f, 17f, c("#9A9AA2"))
        // The logo is centered 58 units from the right edge and 61 units above the bottom.
        logo(332f, designHeight - 61f, 48f, c("#17171B"), c("#FAFAF8"))
    }

    fun drawPoster(content: InvitationShareContent, format: InvitationImageFormat) {
        val red = c("#FF2D6F")
        val ink = c("#17070D")
        canvas.drawColor(red)
        text("碎碎念 · 邀请季", 26f, 38f, 11f, ink, bold = true)
        // The year comes from the current date in the device locale at draw time.
        text(SimpleDateFormat("yyyy", Locale.getDefault()).format(Date()), 364f, 38f, 11f, ink, bold = true, align = Paint.Align.RIGHT)
        val top = if (format == InvitationImageFormat.FULL) 210f else 122f
        text("同频", 22f, top, 92f, ink, bold = true)
        text("灵魂", 22f, top + 82f, 92f, c("#FAFAF8"), bold = true)
        multiline("聊得来，是一种稀有频率。\n输入我的邀请码，一起收听。", 26f, top + 125f, 14f, 23f, ink, bold = true)
        // The code panel is pinned to the bottom: it starts 98 units above the bottom edge and is
        // 72 units tall.
        val codeTop = designHeight - 98f
        roundRect(26f, codeTop, 364f, designHeight - 26f, 12f, ink)
        text("INVITE CODE", 44f, codeTop + 25f, 9f, red, mono = true)
        text(content.code, 44f, codeTop + 56f, codeSize(content.code, 26f), c("#FAFAF8"), bold = true, mono = true)
        if (format == InvitationImageFormat.FULL) {
            logo(326f, codeTop + 36f, 42f, c("#FAFAF8"), ink)
        }
    }

    fun drawRadio(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#0E0F13"))
        val top = if (format == InvitationImageFormat.FULL) 150f else 76f
        text("同频电台", 195f, top, 17f, c("#F5F4F2"), bold = true, align = Paint.Align.CENTER)
        text("正在向同频的你广播", 195f, top + 25f, 11f, c("#8A8A93"), align = Paint.Align.CENTER)
        // 27 ticks spaced 12.7 units apart, from x 30 to 30 + 26 × 12.7 = 360.2. Ticks 0, 5, 10
        // and so on are drawn taller, at 28 units instead of 18.
        repeat(27) { index ->
            val x = 30f + index * 12.7f
            val height = if (index % 5 == 0) 28f else 18f
            line(x, top + 75f, x, top + 75f + height, c("#33343E"), 1.5f)
        }
        // The needle is drawn at x 195, the design center, after the ticks so that it lies on top
        // of them.
        line(195f, top + 65f, 195f, top + 121f, c("#FF2D6F"), 3f)
        listOf("47", "50", "53", "56", "59").forEachIndexed { index, label ->
            text(label, 30f + index * 82.5f, top + 135f, 10f, if (label == "53") c("#FF2D6F") else c("#5B5F6E"), mono = true)
        }
        text("本频道邀请码", 195f, top + 207f, 11f, c("#8A8A93"), align = Paint.Align.CENTER)
        text(content.code, 195f, top + 254f, codeSize(content.code, 39f), c("#F5F4F2"), bold = true, mono = true, align = Paint.Align.CENTER)
        if (format == InvitationImageFormat.FULL) {
            multiline("调到这个频率的人，\n注册时输入即可视为邀请，\n你将免费获得 Pro 权益。", 195f, top + 324f, 13f, 23f, c("#8A8A93"), align = Paint.Align.CENTER)
        }
        brandFooter(true, designHeight - 76f, compact = true, accent = c("#FF2D6F"))
    }

    fun drawLetter(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#F3EDE2"))
        // This typeface is replaced by the next text call, which always sets its own typeface.
        paint.typeface = Typeface.create("serif", Typeface.NORMAL)
        text("FROM A FRIEND", 32f, 48f, 11f, c("#8A8271"), serif = true)
        val top = if (format == InvitationImageFormat.FULL) 190f else 112f
        text("致 未曾谋面的同频者：", 32f, top, 19f, c("#2C2620"), bold = true, serif = true)
        multiline("好的作品值得被分享，优秀的人需要被遇见。\n这串代码是我留给你的接头暗号——\n注册时写下它，我们就算认识了。", 32f, top + 48f, 13f, 27f, c("#4A4238"), serif = true)
        // Dashed frame around the code. The code is centered at x 195, the midpoint of 66 and 324.
        strokeRoundRect(66f, top + 151f, 324f, top + 218f, 8f, c("#B8AB8E"), dashed = true)
        text(content.code, 195f, top + 196f, codeSize(content.code, 29f), c("#2C2620"), bold = true, mono = true, align = Paint.Align.CENTER)
        if (format == InvitationImageFormat.FULL) {
            multiline("凭它注册，你将免费获得 Pro 会员。\n愿我们在这里相遇。", 32f, top + 270f, 13f, 26f, c("#5A5343"), serif = true)
        }
        // Signature lines and the seal are placed relative to designHeight, so they stay at the
        // bottom however tall the canvas is.
        text("此致，同频", 32f, designHeight - 80f, 11f, c("#8A8271"), serif = true)
        text(content.userName.take(12), 32f, designHeight - 45f, 20f, c("#2C2620"), serif = true)
        circle(332f, designHeight - 60f, 26f, c("#B33B54"))
        text("频", 332f, designHeight - 53f, 15f, c("#F3EDE2"), bold = true, serif = true, align = Paint.Align.CENTER)
    }

    fun drawMixtape(content: InvitationShareContent, format: InvitationImageFormat) {
        canvas.drawColor(c("#15151A"))
        val top = if (format == InvitationImageFormat.FULL) 174f else 78f
        val bottom = top + 238f
        // The same rectangle is filled and then stroked, giving the cassette body a 1-unit border.
        roundRect(28f, top, 362f, bottom, 16f, c("#202028"))
        strokeRoundRect(28f, top, 362f, bottom, 16f, c("#30303A"))
        roundRect(48f, top + 20f, 342f, top + 60f, 8f, c("#FF2D6F"))
        text("MY MIXTAPE", 62f, top + 46f, 13f, c("#17070D"), bold = true)
        text("SIDE A", 328f, top + 45f, 10f, c("#17070D"), bold = true, mono = true, align = Paint.Align.RIGHT)
        roundRect(48f, top + 76f, 342f, top + 165f, 10f, c("#0F0F13"))
        // The reels sit at x 91 and 299, both 104 units from the center, on either side of the
        // code.
        cassetteReel(91f, top + 120f)
        cassetteReel(299f, top + 120f)
        text(content.code, 195f, top + 130f, codeSize(content.code, 22f), c("#F5F4F2"), bold = true, mono = true, align = Paint.Align.CENTER)
        text("A1. 同频匹配", 48f, top + 202f, 9f, c("#8A8A93"), mono = true)
        text("A2. 匿名聊天", 195f, top + 202f, 9f, c("#8A8A93"), mono = true, align = Paint.Align.CENTER)
        text("A3. 拉一拉", 342f, top + 202f, 9f, c("#8A8A93"), mono = true, align = Paint.Align.RIGHT)
        multiline("这盘磁带录着我的频率。\n注册时输入上面的邀请码，\n免费解锁 Pro。", 195f, top + 294f, 13f, 24f, c("#C9C9CF"), align = Paint.Align.CENTER)
        // The footer appears only in FULL.
        if (format == InvitationImageFormat.FULL) {
            brandFooter(true, designHeight - 76f, compact = true)
        }
    }

    /**
     * Only the left card's left edge uses x; everything else is fixed. With x = 28, the label
     * centers 109 and 281 are the midpoints of 28–190 and 200–362.
     */
    private fun statCards(content: InvitationShareContent, x: Float, y: Float) {
        roundRect(x, y, 190f, y + 72f, 14f, c("#17171C"))
        roundRect(200f, y, 362f, y + 72f, 14f, c("#17171C"))
        text("成功邀请", 109f, y + 27f, 11f, c("#8A8A93"), align = Paint.Align.CENTER)
        text("${content.usedCount} 人", 109f, y + 55f, 17f, c("#F5F4F2"), bold = true, align = Paint.Align.CENTER)
        text("累计奖励", 281f, y + 27f, 11f, c("#8A8A93"), align = Paint.Align.CENTER)
        text("${content.rewardDays} 天", 281f, y + 55f, 17f, c("#F5F4F2"), bold = true, align = Paint.Align.CENTER)
    }

    /**
     * Draws the logo at the left and two text lines beside it, centered on the logo vertically.
     * Compact uses a 42-unit logo with size-10 text; otherwise the logo is 52 units with size-11
     * text.
     */
    private fun brandFooter(dark: Boolean, y: Float, compact: Boolean = false, accent: Int = c("#FF2D6F")) {
        val textColor = if (dark) c("#8A8A93") else c("#5B5B63")
        val size = if (compact) 42f else 52f
        logo(28f + size / 2f, y + size / 2f, size, accent, c("#FFFFFF"))
        val textSize = if (compact) 10f else 11f
        val text = if (compact) {
            "这个碎碎念 App 不错啊！\n注册输入邀请码"
        } else {
            "想找日记 App？用这个！\n注册输入邀请码，免费得 Pro 权益"
        }
        // First baseline is y + (size − (textSize + 18)) / 2 + textSize. In compact mode that is y
        // + 7 + 10 = y + 17, the second line is at y + 35, and the block is centered on the logo's
        // middle at y + 21. Text starts 13 units right of the logo.
        multiline(text, 28f + size + 13f, y + (size - (textSize + 18f)) / 2f + textSize, textSize, 18f, textColor)
    }

    private fun cassetteReel(cx: Float, cy: Float) {
        circle(cx, cy, 28f, c("#33343E"))
        circle(cx, cy, 16f, c("#0F0F13"))
        // Six dots at 60° steps on a 10-unit radius, inside the 16-unit hub.
        repeat(6) { tooth ->
            val angle = Math.toRadians((tooth * 60).toDouble())
            circle(cx + 10f * cos(angle).toFloat(), cy + 10f * sin(angle).toFloat(), 2f, c("#55565F"))
        }
    }

    /**
     * With a bitmap, the whole image is stretched into a size×size square, and the corners are
     * clipped to a radius of 22% of size. Without one, a rounded square is drawn instead, with the
     * glyph's baseline 0.14 × size below center so it looks centered.
     */
    private fun logo(cx: Float, cy: Float, size: Float, background: Int, foreground: Int) {
        if (brandLogo != null) {
            val half = toPixels(size) / 2f
            val rect = RectF(
                toPixels(cx) - half,
                toPixels(cy) - half,
                toPixels(cx) + half,
                toPixels(cy) + half
            )
            // save and restore wrap the clip, so later draws are not cut to the logo's shape.
            canvas.save()
            val clipPath = Path().apply {
                addRoundRect(
                    rect,
                    toPixels(size * 0.22f),
                    toPixels(size * 0.22f),
                    Path.Direction.CW
                )
            }
            canvas.clipPath(clipPath)
            // Filtering is left on after this call because no other helper resets it.
            paint.isFilterBitmap = true
            canvas.drawBitmap(
                brandLogo,
                Rect(0, 0, brandLogo.width, brandLogo.height),
                rect,
                paint
            )
            canvas.restore()
            // Returning here skips the fallback square.
            return
        }
        roundRect(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f, size * 0.22f, background)
        text("频", cx, cy + size * 0.14f, size * 0.42f, foreground, bold = true, align = Paint.Align.CENTER)
    }

    /**
     * Bars are drawn while the cursor is still left of x + width. Steps repeat as 6, 4, 4, 4, i.e.
     * 18 units per cycle, so a 290-unit width gives 65 bars, the last at x + 288. Every third bar
     * is wide, so the combined pattern repeats every 12 bars.
     */
    private fun barcode(x: Float, y: Float, width: Float, height: Float, color: Int) {
        var cursor = x
        var index = 0
        while (cursor < x + width) {
            line(cursor, y, cursor, y + height, color, if (index % 3 == 0) 2.5f else 1.2f)
            cursor += if (index % 4 == 0) 6f else 4f
            index++
        }
    }

    /**
     * Shrinks long codes to fit the design width: 330 / max(6, length), never below 20 and never
     * above the preferred size. An 8-character code gets 41.25, which is then capped to 30 when
     * preferred is 30. A 20-character code would get 16.5, raised to 20. Codes of 6 characters or
     * fewer, including empty ones, get 55, so preferred wins.
     */
    private fun codeSize(code: String, preferred: Float): Float = min(
        preferred,
        max(20f, 330f / max(6, code.length))
    )

    /**
     * Sets every Paint property that text depends on before drawing, so earlier calls cannot leak
     * into it. y is the baseline, not the top of the text. mono takes priority over serif.
     */
    private fun text(
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        bold: Boolean = false,
        mono: Boolean = false,
        serif: Boolean = false,
        align: Paint.Align = Paint.Align.LEFT
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = toPixels(size)
        paint.textAlign = align
        paint.typeface = Typeface.create(
            if (mono) "monospace" else if (serif) "serif" else "sans-serif",
            if (bold) Typeface.BOLD else Typeface.NORMAL
        )
        canvas.drawText(value, toPixels(x), toPixels(y), paint)
    }

    /**
     * Splits only on '\n' and does not wrap, so a line wider than the canvas runs past the edge.
     * An empty string still draws one empty line. The mono option is not passed through, so these
     * lines always use sans-serif or serif.
     */
    private fun multiline(
        value: String,
        x: Float,
        y: Float,
        size: Float,
        lineHeight: Float,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT,
        serif: Boolean = false,
        bold: Boolean = false
    ) {
        value.split('\n').forEachIndexed { index, part ->
            text(part, x, y + index * lineHeight, size, color, bold = bold, serif = serif, align = align)
        }
    }

    /**
     * Fills a rounded rectangle in design units, with an optional opacity from 0 to 1.
     */
    private fun roundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        color: Int,
        alpha: Float = 1f
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        // Alpha must be set after color, because setting color also replaces alpha. It is put back
        // to 255 afterwards.
        paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        canvas.drawRoundRect(RectF(toPixels(left), toPixels(top), toPixels(right), toPixels(bottom)), toPixels(radius), toPixels(radius), paint)
        paint.alpha = 255
    }

    /**
     * Outlines a rounded rectangle with a 1-unit stroke. The optional dash is 5 units on and 4
     * off, scaled to pixels.
     */
    private fun strokeRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        color: Int,
        dashed: Boolean = false
    ) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = toPixels(1f)
        paint.color = color
        paint.pathEffect = if (dashed) DashPathEffect(floatArrayOf(toPixels(5f), toPixels(4f)), 0f) else null
        canvas.drawRoundRect(RectF(toPixels(left), toPixels(top), toPixels(right), toPixels(bottom)), toPixels(radius), toPixels(radius), paint)
        // The dash effect is cleared so that later strokes and fills are not dashed.
        paint.pathEffect = null
    }

    private fun circle(cx: Float, cy: Float, radius: Float, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawCircle(toPixels(cx), toPixels(cy), toPixels(radius), paint)
    }

    /**
     * width is in design units and is scaled to pixels like the coordinates.
     */
    private fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float = 1f) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = toPixels(width)
        paint.color = color
        canvas.drawLine(toPixels(x1), toPixels(y1), toPixels(x2), toPixels(y2), paint)
    }

    /**
     * Dashed rule with 7 units on and 6 off. It is drawn as a Path so the path effect applies, and
     * the effect is cleared afterwards.
     */
    private fun dashedLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = toPixels(1f)
        paint.color = color
        paint.pathEffect = DashPathEffect(floatArrayOf(toPixels(7f), toPixels(6f)), 0f)
        val path = Path().apply {
            moveTo(toPixels(x1), toPixels(y1))
            lineTo(toPixels(x2), toPixels(y2))
        }
        canvas.drawPath(path, paint)
        paint.pathEffect = null
    }

    /**
     * Converts design units to canvas pixels. Every coordinate, size and radius passes through
     * here.
     */
    private fun toPixels(value: Float): Float = value * scale
}
