package sg.weltevio.next.ui.screens

/**
 * 创建按索引获取 contentType 的 lambda
 */
class ItemContentTypeLookup(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    /**
     * Same bounds rule as ItemKeyLookup: index must be in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
