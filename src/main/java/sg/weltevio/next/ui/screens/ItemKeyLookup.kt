package sg.weltevio.next.ui.screens

/**
 * 创建按索引获取 key 的 lambda
 */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Maps a list position to that item's key; index must be in 0 until items.size, or
     * items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
