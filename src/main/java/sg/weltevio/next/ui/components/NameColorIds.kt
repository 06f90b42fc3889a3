/*
 * Holds the string ids for the black and red name colours.
 */
package sg.weltevio.next.ui.components

object NameColorIds {
    const val BLACK = "black"
    const val RED = "red"
}
