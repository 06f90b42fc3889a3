/*
 * Content-type lambda that returns null for every item.
 */
package sg.weltevio.next.ui.screens

private object ItemsContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
