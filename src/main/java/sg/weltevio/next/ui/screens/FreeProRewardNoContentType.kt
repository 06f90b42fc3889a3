/*
 * Gives every item a null content type, whatever the item is.
 */
package sg.weltevio.next.ui.screens

object FreeProRewardNoContentType : Function1<Object?, Void?> {
    override fun invoke(it: Object?): Void? {
        return null
    }
}
