package sg.weltevio.next.ui.screens

/**
 * 创建按索引获取 contentType 的 lambda
 */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyLookup, but the content type may be null: index must be in 0 until
     * items.size.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
