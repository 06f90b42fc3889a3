package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.ui.components.DiaryCard

/**
 * Renders one row of a collection's diary list. When canManage is false, the card gets no
 * repository and no management callbacks, and showActions is false.
 */
class CollectionDetailItem(
    private val items: List<Diary>,
    private val canManage: Boolean,
    private val repository: DiaryRepository,
    private val collection: DiaryCollection,
    private val onCollectionChange: (DiaryCollection) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val editDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isPro: Boolean,
    private val onDiaryClick: (Diary) -> Unit,
    private val editingDiaryOidState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val diary = items[index]
        val repositoryForCard = if (canManage) repository else null
        // Removal is the only management callback that captures the diary, so it is the only one
        // keyed on it. Each callback is rebuilt when one of its listed keys changes.
        val onRemoveFromCollectionNow = if (canManage) remember(collection, diary, onCollectionChange) {
            collectionDetailAction1(collection, onCollectionChange, diary)
        } else null
        val onShareNow = if (canManage) remember(this.scope, repository, collection, onCollectionChange, context) {
            collectionDetailAction2(this.scope, repository, collection, onCollectionChange, context)
        } else null
        val onTogglePublicNow = if (canManage) remember(this.scope, repository, onCollectionChange, collection, context) {
            collectionDetailAction3(this.scope, repository, onCollectionChange, collection, context)
        } else null
        val onEditDiaryNow = if (canManage) remember(editDiaryLauncher, context) {
            collectionDetailAction4(editDiaryLauncher, context, editingDiaryOidState)
        } else null
        val onMoveUpNow = if (canManage) remember(this.scope, repository, onCollectionChange, collection, context) {
            collectionDetailAction5(this.scope, repository, context, onCollectionChange, collection)
        } else null
        val onMoveDownNow = if (canManage) remember(this.scope, repository, onCollectionChange, collection, context) {
            collectionDetailAction6(this.scope, repository, context, onCollectionChange, collection)
        } else null
        // Liking and opening a diary stay available even when the collection cannot be managed.
        val onToggleLikedNow = remember(this.scope, context) {
            collectionDetailAction7(this.scope, context)
        }
        val onCardClickNow = remember(onDiaryClick, diary) {
            collectionDetailAction8(onDiaryClick, diary)
        }
        DiaryCard(
            diary = diary,
            onToggleLiked = onToggleLikedNow,
            onToggleSaved = onTogglePublicNow,
            onEdit = onEditDiaryNow,
            showPermission = isPro,
            onShare = onShareNow,
            onDelete = onRemoveFromCollectionNow,
            onClick = onCardClickNow,
            showActions = canManage,
            repository = repositoryForCard,
            onMoveUp = onMoveUpNow,
            onMoveDown = onMoveDownNow,
        )
    }
}
