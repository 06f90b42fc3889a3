/*
 * A function that ignores its argument and always returns null.
 */
package sg.weltevio.next.ui.screens

private val CloudDraftNoKey: (Any?) -> Any? = { null }
