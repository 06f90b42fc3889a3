/*
 * Key function that returns null for every item, so it supplies no key.
 */
package sg.weltevio.next.ui.screens

internal object NoKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
