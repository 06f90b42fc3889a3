/*
 * Two styles for launching the composer, EXPRESS and CLASSIC.
 */
package sg.weltevio.next.ui.screens

enum class ComposerLaunchStyle {
    EXPRESS,
    CLASSIC
}
