/*
 * Pure helpers for cover text: they gather candidate phrases, estimate wrapped line count, derive
 * a per-template seed, split a lead phrase off at punctuation, and format a short date label. Only
 * coverDateLabel depends on outside state, because by default it reads the current time.
 */
package sg.weltevio.next.ui.components

import java.util.Calendar
import kotlin.math.ceil
import sg.weltevio.next.xhs.XhsBrandGuard
import sg.weltevio.next.xhs.XhsImageTips
import sg.weltevio.next.xhs.XhsPost

private const val COVER_CHARS_PER_LINE = 6.0
/**
 * Any of these marks can end the lead, and marks not in COVER_LEAD_KEEP are dropped from both
 * parts.
 */
private const val COVER_LEAD_BREAKERS = "？?！!，,、｜|：:；;…—"
private const val COVER_LEAD_KEEP = "？?！!"

internal fun xhsCoverTextCandidates(post: XhsPost): List<String> {
    val raw = buildList {
        add(post.title)
        addAll(XhsImageTips.plan(post.angle).coverTexts)
        addAll(XhsCoverPhrases.generic)
    }.map { XhsBrandGuard.scrub(it).trim() }

    // Blanks left after scrubbing are dropped, and distinct keeps first occurrences, so the title
    // stays first.
    return raw.filter { it.isNotEmpty() }.distinct()
}

/** 中文约 6 字一行，半角字符按半个字计。 */
internal fun coverNaturalLines(text: String): Int =
    ceil(text.trim().sumOf { if (it.code >= 0x2E80) 1.0 else 0.5 } / COVER_CHARS_PER_LINE)
        .toInt().coerceAtLeast(1)

/** 换模板 / 换文案都换 seed；同一版反复 Compose 稳定。 */
internal fun xhsCoverSeed(template: XhsCoverTemplate, text: String) =
    "${template.name}|$text".hashCode()

/** 文案里第一个标点处断成 (lead, body)，两段都至少 2 字；否则 lead 为空。 */
internal fun splitCoverLead(text: String): Pair<String, String> {
    val breakAt = text.indexOfFirst { it in COVER_LEAD_BREAKERS }
    // There is no split when no mark is found (-1), the mark is at index 0, or it falls within the
    // last two characters.
    if (breakAt !in 1..text.length - 3) return "" to text
    // For example, in "为什么？因为便宜" breakAt is 3, so the lead "为什么？" keeps its question mark and the
    // body is "因为便宜".
    val lead = if (text[breakAt] in COVER_LEAD_KEEP) text.substring(0, breakAt + 1)
    else text.substring(0, breakAt)
    val body = text.substring(breakAt + 1).trim()
    return if (lead.trim().length >= 2 && body.length >= 2) {
        lead.trim() to body
    } else {
        "" to text
    }
}

// 封面日期固定短格式，如 "6.11 周五"。
internal fun coverDateLabel(calendar: Calendar = Calendar.getInstance()): String {
    val names = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    // MONTH is zero-based, hence the +1; DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one
    // indexes names.
    return "${calendar.get(Calendar.MONTH) + 1}.${calendar.get(Calendar.DAY_OF_MONTH)} " +
        names[(calendar.get(Calendar.DAY_OF_WEEK) - 1).coerceIn(0, 6)]
}
