/*
 * A function object that ignores its argument and always returns null.
 */
package sg.weltevio.next.ui.screens

internal object NoContentType : Function1<Any?, Nothing?>
{
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
