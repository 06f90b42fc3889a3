/*
 * Converts a per-collection content type lookup into an index-based one by reading items at that
 * index.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.DiaryCollection

private class ItemContentType(
    private val contentType: (DiaryCollection) -> Any?,
    private val items: List<DiaryCollection>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
