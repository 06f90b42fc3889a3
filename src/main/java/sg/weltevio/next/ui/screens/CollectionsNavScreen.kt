/*
 * Three screens for navigating collections: list, detail and manage.
 */
package sg.weltevio.next.ui.screens

internal enum class CollectionsNavScreen {
    List, Detail, Manage
}
