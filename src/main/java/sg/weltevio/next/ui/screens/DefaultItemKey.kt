/*
 * Function object that maps every input, including null, to null.
 */
package sg.weltevio.next.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
