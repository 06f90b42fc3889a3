/*
 * Holds a shared lambda that ignores its argument and always returns null.
 */
package sg.weltevio.next.ui.components

internal val NullItemKey: (Any?) -> Nothing? = { null }
