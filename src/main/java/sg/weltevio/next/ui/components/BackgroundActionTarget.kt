/*
 * Marks whether a background action targets the home or profile screen.
 */
package sg.weltevio.next.ui.components

enum class BackgroundActionTarget {
    HOME,
    PROFILE
}
