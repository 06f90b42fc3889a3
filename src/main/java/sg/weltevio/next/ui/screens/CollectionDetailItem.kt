/*
 * Renders one diary row of a collection's lazy list: invoke takes items[index] and hands it to
 * DiaryCard along with a set of callbacks. The management callbacks (collection move, pin,
 * audience, edit) and the repository are built only when canManage is true; otherwise null is
 * passed for each of them. Each callback is remembered, so recomposition reuses the same object
 * until one of its keys changes.
 */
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
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.ui.components.DiaryCard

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
    /**
     * The LazyItemScope parameter is named scope and shadows the CoroutineScope field, so the body
     * reaches the field through this.scope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size or the lookup throws; for example, with three
        // diaries the valid indices are 0 to 2.
        val diary = items[index]
        val repositoryForCard = if (canManage) repository else null
        // Moving the diary to another collection drops it from this one; the other callbacks keep
        // it and change it in place. Each callback is rebuilt when one of its listed keys changes.
        val onCollectionChangedNow = if (canManage) remember(collection, diary, onCollectionChange) {
            DiaryCollectionPicked(collection, onCollectionChange, diary)
        } else null
        val onPinNow = if (canManage) remember(this.scope, repository, collection, onCollectionChange, context) {
            { oid: String ->
                this.scope.launch { PinDiaryTask(repository, oid, context, onCollectionChange, collection).run() }
                // launch returns a Job, so the trailing Unit makes the lambda's result Unit and
                // lets it fit a (String) -> Unit callback.
                Unit
            }
        } else null
        val onAudienceChangeNow = if (canManage) remember(this.scope, repository, onCollectionChange, collection, context) {
            ChangeDiaryAudience(this.scope, repository, onCollectionChange, collection, context)
        } else null
        val onEditDiaryNow = if (canManage) remember(editDiaryLauncher, context) {
            DiaryEditHandler(editDiaryLauncher, context, editingDiaryOidState)
        } else null
        // Sharing and opening a diary stay available even when the collection cannot be managed.
        val onShareNow = remember(this.scope, context) { DiaryShareHandler(this.scope, context) }
        // Keyed on diary, so a row that now shows a different diary gets a new action bound to
        // that diary.
        val onCardClickNow = remember(onDiaryClick, diary) { DiaryClickAction(onDiaryClick, diary) }
        DiaryCard(
            diary = diary,
            onAudienceChange = onAudienceChangeNow,
            onMoreClick = onEditDiaryNow,
            selectable = isPro,
            onCardClick = onPinNow,
            onDetailClick = onShareNow,
            onLongClick = onCardClickNow,
            repository = repositoryForCard,
            onCollectionChanged = onCollectionChangedNow,
        )
    }
}
