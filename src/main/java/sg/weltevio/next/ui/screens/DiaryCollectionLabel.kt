/*
 * Shows the collection action's text, switching wording on the same null-or-blank collection id
 * test as DiaryCollectionIcon so the label and icon stay in step.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun DiaryCollectionLabel(diaryInfo: MutableState<DiaryInfo?>) {
    val collectionOid = diaryInfo.value?.diary?.collectionOid
    Text(
        text = if (collectionOid.isNullOrBlank()) "加入合集" else "修改合集",
        fontFamily = wqyMicrohei
    )
}
