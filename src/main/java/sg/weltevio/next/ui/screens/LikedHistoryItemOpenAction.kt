/*
 * Click action that opens the item's diary detail by its diary oid, and only when the item is
 * available.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.LitHistoryItem

internal class LikedHistoryItemOpenAction(
    private val item: LitHistoryItem,
    private val onNavigateToDiaryDetail: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.available) onNavigateToDiaryDetail(item.diaryOid)
    }
}
