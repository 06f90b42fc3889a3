/*
 * Pairs a reason code with its display label; equality compares both fields.
 */
package sg.weltevio.next.ui.components

data class ReasonOption(val code: String, val label: String)
