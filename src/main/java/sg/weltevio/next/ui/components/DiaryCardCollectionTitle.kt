/*
 * Renders the diary card's collection label in wqyMicrohei, using the same collection check as
 * DiaryCardCollectionIcon so label and icon agree.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.theme.wqyMicrohei

class DiaryCardCollectionTitle(
    private val diary: Diary
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank collectionOid selects the second label.
        val isInCollection = !diary.collectionOid.isNullOrBlank()
        Text(
            text = if (isInCollection) "修改合集" else "加入合集",
            fontFamily = wqyMicrohei
        )
    }
}
