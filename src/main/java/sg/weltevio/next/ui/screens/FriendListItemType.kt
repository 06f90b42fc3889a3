package sg.weltevio.next.ui.screens

import kotlin.jvm.internal.Lambda

/** Maps a lazy list index to the content type of the item at that index. */
class FriendListItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index lies within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
