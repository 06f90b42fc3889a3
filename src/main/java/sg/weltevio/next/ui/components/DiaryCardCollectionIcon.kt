/*
 * Renders a 20 dp folder icon for a diary card: an edit-folder glyph when the diary has a
 * collection id, an add-folder glyph otherwise.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

class DiaryCardCollectionIcon(
    private val diary: Diary
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Null, empty and whitespace-only ids all mean no collection.
        val isInCollection = !diary.collectionOid.isNullOrBlank()
        val icon = if (isInCollection) LucidIcon.FolderEdit else LucidIcon.FolderPlus
        AppIcon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
        )
    }
}
