/*
 * Turns a per-item content-type lambda into an index-based one by passing it items[index].
 */
package sg.weltevio.next.ui.components

/**
 * 图片选择器项目内容类型
 */
private class ImagePickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
