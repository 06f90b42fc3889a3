/*
 * Renders one row of a list where the user picks diaries to add to or remove from a collection: a
 * DiaryCard plus a "查看" button that opens the diary's detail screen. The row reads its selection
 * state from shared MutableState values that the caller passes in. Toggling the card writes the
 * new set back to `selected`, so every row that reads it recomposes. The status label, error flag
 * and click behaviour are worked out again on each composition from alreadyIn, lockedInOther and
 * selected.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.components.DiaryCard

    /**
     * 添加日记到合集列表中的单条日记
     */
    internal class DiaryItemContent(
        private val items: List<Diary>,
        private val alreadyIn: Set<String>,
        private val selected: MutableState<Set<String>>,
        private val context: Context,
        private val lockedInOther: MutableState<Set<String>>,
        private val showLockedHint: MutableState<Boolean>,
        private val submitting: MutableState<Boolean>,
    ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {
            val diary: Diary = this.items[index]
            val inAlready: Boolean = alreadyIn.contains((diary.oid))
            // A diary that is in both alreadyIn and lockedInOther counts only as already in this
            // collection.
            val inOther: Boolean =
                lockedInOther.value.contains((diary.oid)) &&
                        !inAlready
            val isSelected: Boolean = selected.value.contains((diary.oid))
            // Only diaries locked in another collection get a click handler, and that handler just
            // raises showLockedHint.
            val onLockedClick: (() -> Unit)? =
                if (inOther) {
                    { showLockedHint.value = true }
                } else null
            // While submitting is true, onLike is null, so selectionDisabled below becomes true
            // and no card can change selection.
            val onLike: ((Boolean) -> Unit)? =
                if (submitting.value) null else {
                    { checked ->
                        selected.value =
                            if (checked) selected.value + diary.oid else selected.value - diary.oid
                    }
                }
            val statusLabel: String?
            statusLabel = when {
                inOther -> if (isSelected) "将移入当前合集" else "已在其他合集，可选择移入"
                inAlready && !isSelected -> "将移出合集"
                inAlready && isSelected -> "已在合集中"
                diary.images.isNotEmpty() -> "${diary.images.size} 张图片"
                else -> null
            }
            // isError is true only for a diary that is in the collection but now deselected,
            // which is the pending-removal case.
            DiaryCard(
                diary,
                selected = isSelected,
                onSelectedChange = onLike,
                errorMessage = statusLabel,
                isError = inAlready && !isSelected,
                selectionDisabled = onLike == null,
                onReadOnlyClick = onLockedClick
            )
            TextButton(
                onClick = { diaryTextButtonClick(context, diary) },
                content = { Text("查看") }
            )
        }
    }

/** Opens the diary behind an entry of the list. */
private fun diaryTextButtonClick(context: Context, diary: Diary) {
    DiaryDetailActivity.open(context, diary.oid)
}
