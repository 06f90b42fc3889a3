/*
 * Turns a per-draft content-type function into a lookup by list position; each index must be
 * within items.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.CloudDiaryDraft

private class CloudDraftTypeProvider(
    private val contentType: (CloudDiaryDraft) -> Any?,
    private val items: List<CloudDiaryDraft>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
