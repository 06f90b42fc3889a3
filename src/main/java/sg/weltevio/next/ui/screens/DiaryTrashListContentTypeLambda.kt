/*
 * Turns a per-item content-type function into an index lookup by applying it to items[index].
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.DiaryTrashItem

private class DiaryTrashListContentTypeLambda(
    private val contentType: (DiaryTrashItem) -> Any?,
    private val items: List<DiaryTrashItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
