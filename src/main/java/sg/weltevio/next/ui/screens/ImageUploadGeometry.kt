package sg.weltevio.next.ui.screens

import kotlin.math.sqrt

// Returns the capped long side for long images (aspect ratio >= 2), or null otherwise.
fun longImageMaxSide(width: Int, height: Int, isPro: Boolean): Int? {
    // Non-positive sizes return null, which also avoids dividing by zero.
    if (width <= 0 || height <= 0) return null
    val longSide = maxOf(width, height)
    val shortSide = minOf(width, height)
    val ratio = longSide.toDouble() / shortSide.toDouble()
    if (ratio < 2.0) return null
    val totalPixels = if (isPro) 12_000_000.0 else 8_000_000.0
    val lengthCap = if (isPro) 1080.0 * ratio else 720.0 * ratio
    val areaCap = sqrt(totalPixels * ratio)
    // For example, 1000x3000 without pro gives ratio 3, caps 2160 and about 4899, so 2160.
    return minOf(longSide.toDouble(), lengthCap, areaCap, 16384.0).toInt()
}
