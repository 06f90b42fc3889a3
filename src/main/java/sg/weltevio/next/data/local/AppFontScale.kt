/*
 * Text-size presets, each pairing a display label with a multiplier from 0.90 to 1.30.
 */
package sg.weltevio.next.data.local

enum class AppFontScale(val displayName: String, val multiplier: Float) {
    SMALL("较小", 0.90f),
    STANDARD("标准", 1.00f),
    LARGE("较大", 1.15f),
    EXTRA_LARGE("特大", 1.30f),
}
