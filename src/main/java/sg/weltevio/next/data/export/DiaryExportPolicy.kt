/*
 * Helpers for diary export: formatting dates, choosing Chinese visibility labels, building an
 * image URL only when the base and path pass checks, and stopping if the account changes. Others
 * size a pixel budget from free heap, estimate decoded image pixels, and compute local day bounds
 * in epoch seconds.
 */
package sg.weltevio.next.data.export

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import sg.weltevio.next.data.model.DiaryExportEntry

fun exportDate(millis: Long, pattern: String = "yyyy年MM月dd日 HH:mm"): String = SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE).format(Date(millis))

/**
 * Keeps the label if it is one of the three known Chinese labels (public, private, partly
 * visible). Otherwise "public" and "private" are mapped, and anything else, null included, becomes
 * partly visible.
 */
fun DiaryExportEntry.chineseVisibility(): String = when (visibilityLabel) {
    "公开", "私密", "部分可见" -> visibilityLabel.orEmpty()
    else -> if (visibility == "public") "公开" else if (visibility == "private") "私密" else "部分可见"
}

/**
 * Returns null unless oid is 1 to 100 letters, digits, underscores or hyphens, path equals the
 * rebuilt image path, and base is https (or any scheme to a local host) with no credentials; the
 * result keeps only base's scheme, host and port.
 */
fun trustedDiaryImageUrl(base: String, path: String?, oid: String): HttpUrl? {
    if (!Regex("[A-Za-z0-9_-]{1,100}").matches(oid)) return null
    val expected = "/api/v1/diary/image/$oid/"
    if (path != expected) return null
    val host = base.toHttpUrlOrNull() ?: return null
    if (host.scheme != "https" && host.host !in setOf("127.0.0.1", "localhost", "10.0.2.2")) return null
    if (host.username.isNotEmpty() || host.password.isNotEmpty()) return null
    return host.newBuilder().encodedPath(expected).query(null).fragment(null).build()
}

fun checkExportOwner(expected: String, actual: String?) { if (expected != actual) error("账号已切换，导出已停止") }

fun defaultPdfPixelBudget(): Long {
    val runtime = Runtime.getRuntime()
    val available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    // An eighth of the free heap, clamped; 64,000,000 bytes available gives 8,000,000.
    return (available / 8).coerceIn(4_000_000L, 20_000_000L)
}

fun estimatedDecodedPixels(width: Int?, height: Int?): Long {
    // Unknown or nonpositive sizes count as the 800k cap. For 4000×3000 the sample reaches 4,
    // giving 1000×750 = 750,000.
    if (width == null || height == null || width <= 0 || height <= 0) return 800_000L
    var sample = 1
    // Double the sample size until both sides fit 1200 px and the pixel count fits 800k
    while (width / sample > 1200 || height / sample > 1200 || (width / sample).toLong() * (height / sample) > 800_000L) sample *= 2
    return (width / sample).toLong() * (height / sample)
}

/**
 * month is Calendar's zero-based month. clear() leaves the time at midnight in zone, and
 * endExclusive moves to the next midnight; the result is in seconds.
 */
fun localExportDay(year: Int, month: Int, day: Int, endExclusive: Boolean = false, zone: TimeZone = TimeZone.getDefault()): Long {
    val value = Calendar.getInstance(zone).apply {
        clear()
        set(year, month, day, 0, 0, 0)
        if (endExclusive) add(Calendar.DAY_OF_MONTH, 1)
    }
    return value.timeInMillis / 1000
}
