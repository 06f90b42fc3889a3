/*
 * Lists the kinds of visual a feature intro slide can show.
 */
package sg.weltevio.next.ui.components

internal enum class FeatureVisual {
    Focus,
    Palette,
    Frame,
    Match,
    Clarity,
    Diary,
    Calendar,
    Collections,
    Voice,
    Archive,
}
