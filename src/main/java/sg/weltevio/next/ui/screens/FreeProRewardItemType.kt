/*
 * Maps a list index to a content type by applying contentType to the element there.
 */
package sg.weltevio.next.ui.screens

class FreeProRewardItemType(private val contentType: Function1<Object?, Object?>, private val items: List<Object?>) : Function1<Int, Object?> {
    override fun invoke(index: Int): Object? {
        return contentType.invoke(items[index])
    }
}
