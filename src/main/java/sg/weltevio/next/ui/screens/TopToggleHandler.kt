/*
 * Turns topToggleCoroutine into a (String) -> Unit callback: each oid passed in launches it in the
 * held scope. The repository, context, callback and collection are fixed at construction and
 * shared by every call.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

internal class TopToggleHandler(
    private val scope: CoroutineScope,
    private val repository: DiaryRepository,
    private val context: Context,
    private val onCollectionChange: (DiaryCollection) -> Unit,
    private val collection: DiaryCollection
) : ((String) -> Unit) {
    override fun invoke(oid: String) {
        scope.launch {
            topToggleCoroutine(repository, oid, context, onCollectionChange, collection)
        }
    }
}
