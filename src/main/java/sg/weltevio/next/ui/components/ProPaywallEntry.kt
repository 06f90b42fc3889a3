/*
 * Enumerates paywall entry points, and DiaryImages is its only value.
 */
package sg.weltevio.next.ui.components

enum class ProPaywallEntry {
    DiaryImages
}
