/*
 * Lists the five mouth shapes a whale pose can show.
 */
package sg.weltevio.next.ui.components

enum class WhaleMouth { SMILE, SMALL, O, GRIN, YAWN }
