package sg.weltevio.next.ui.screens

/**
 * itemsIndexed 默认的 contentType 回调：访问对应条目后固定返回 null。
 */
class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so that an index outside items throws, as the key callback does.
        items[index]
        // Always null, so every row has the same content type.
        return null
    }
}
