/*
 * Turns a per-item key function into an index lookup by applying it to items[index].
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.DiaryTrashItem

private class DiaryTrashListKeyLambda(
    private val key: (DiaryTrashItem) -> Any?,
    private val items: List<DiaryTrashItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
