/*
 * Wraps topToggleCoroutine as a (String) -> Unit callback: each call launches it in the held scope
 * for the given oid. Every call works on the collection given at construction, so a newer
 * collection needs a new instance.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

internal class TopToggleAction(
    private val scope: CoroutineScope,
    private val repository: DiaryRepository,
    private val context: Context,
    private val onCollectionChange: (DiaryCollection) -> Unit,
    private val collection: DiaryCollection
) : (String) -> Unit {
    override fun invoke(oid: String) {
        scope.launch {
            topToggleCoroutine(repository, oid, context, onCollectionChange, collection)
        }
    }
}
