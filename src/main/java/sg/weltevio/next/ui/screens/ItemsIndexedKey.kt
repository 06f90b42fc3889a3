package sg.weltevio.next.ui.screens

/**
 * 将 itemsIndexed 的 (index, item) -> key 适配为 items 所需的 (Int) -> Any。
 */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * For example, index 2 gives key(2, items[2]); an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
