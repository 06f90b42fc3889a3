/*
 * A key function that returns null for any item it is given.
 */
package sg.weltevio.next.ui.screens

internal object SavedColorItemNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
