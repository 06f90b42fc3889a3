/*
 * Turns a per-item key lambda into an index-based one by passing it items[index].
 */
package sg.weltevio.next.ui.components

/**
 * 图片选择器项目键
 */
private class ImagePickerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
