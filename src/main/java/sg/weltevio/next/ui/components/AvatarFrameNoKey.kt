/*
 * Key function that returns null for every item, whatever its type.
 */
package sg.weltevio.next.ui.components

private object AvatarFrameNoKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
