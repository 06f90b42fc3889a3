/*
 * Marks whether a font change is still being applied or is done.
 */
package sg.weltevio.next.ui.screens

internal enum class FontApplyStage {
    APPLYING,
    APPLIED,
}
