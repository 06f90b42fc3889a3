/*
 * Draws the folder icon for the collection action, picking the icon from the diary's current
 * collection id.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

@Composable
internal fun DiaryCollectionIcon(diaryInfo: MutableState<DiaryInfo?>) {
    // A missing DiaryInfo, a null id or a blank id such as " " selects FolderPlus; any other id,
    // for example "c1", selects FolderEdit.
    val collectionOid = diaryInfo.value?.diary?.collectionOid
    AppIcon(
        imageVector = if (collectionOid.isNullOrBlank()) LucidIcon.FolderPlus else LucidIcon.FolderEdit,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        strokeWidth = 1.6f
    )
}
