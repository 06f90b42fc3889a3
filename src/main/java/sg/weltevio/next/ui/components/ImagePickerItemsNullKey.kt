/*
 * Key function that returns null for any item passed to it.
 */
package sg.weltevio.next.ui.components

/**
 * 图片选择器项目空键
 */
private object ImagePickerItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
