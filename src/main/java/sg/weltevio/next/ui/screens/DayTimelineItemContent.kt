/*
 * Renders one timeline entry by index: the entry is read from the shared list as a Diary and shown
 * as a DiaryCard tied to the diary callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.components.DiaryCard

internal class DayTimelineItemContent(
    private val items: List<Any?>,
    private val onDiaryClick: (Diary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // The cast throws if the entry at this index is not a Diary.
            val diary = items[index] as Diary
            // Keyed on the callback and the diary, so recomposition reuses one action object while
            // both stay equal.
            val onClick = remember(onDiaryClick, diary) { DiaryClickAction(onDiaryClick, diary) }
            DiaryCard(
                diary = diary,
                onLongClick = onClick
            )
        }
    }
}
