/*
 * Renders the list entry at index as a DiaryTrashCard, passing a restore callback bound to that
 * item.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.DiaryTrashItem

@Composable
private fun LazyItemScope.DiaryTrashListItemContent(
    index: Int,
    items: List<DiaryTrashItem>,
    accessToken: String,
    nowMillis: Long,
    restoringOid: String?,
    onRestore: (DiaryTrashItem) -> Unit
) {
    val item = items[index]
    // A null restoringOid matches no card, so none shows the restoring state.
    val isRestoring = restoringOid == item.diary.oid
    DiaryTrashCard(
        item = item,
        accessToken = accessToken,
        nowMillis = nowMillis,
        isRestoring = isRestoring,
        onRestore = { onRestore(item) }
    )
}
