/*
 * Maps a list index to a lazy-item key by applying key to that element.
 */
package sg.weltevio.next.ui.screens

class FreeProRewardItemKey(private val key: Function1<Object?, Object?>, private val items: List<Object?>) : Function1<Int, Object?> {
    override fun invoke(index: Int): Object? {
        return key.invoke(items[index])
    }
}
