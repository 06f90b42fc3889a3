package sg.weltevio.next.ui.screens

/**
 * 创建按索引获取 key 的 lambda
 */
class ItemKeyLookup(
    private val items: List<Any?>,
    private val key: (Any?) -> Any?
) : (Int) -> Any? {
    /**
     * index must be in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
