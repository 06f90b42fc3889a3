/*
 * Theme choices: follow the system setting, or force light or dark.
 */
package sg.weltevio.next.data.local

enum class AppThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
