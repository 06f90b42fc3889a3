/*
 * Wraps openDetail as a one-argument function object. A caller passes only a DiaryCollection,
 * while the detail states, coroutine scope, repository and context are bound in advance.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

class OpenDetailAction(
    private val displayedDetail: MutableState<DiaryCollection?>,
    private val detail: MutableState<DiaryCollection?>,
    private val scope: CoroutineScope,
    private val detailRequestOid: MutableState<String?>,
    private val detailLoading: MutableState<Boolean>,
    private val detailLoadError: MutableState<String?>,
    private val repository: DiaryRepository,
    private val context: Context
) : Function1<DiaryCollection, Unit> {
    override fun invoke(collection: DiaryCollection) {
        // Each call reuses the same MutableState instances held by this object, so every open
        // writes into one shared set of detail states.
        openDetail(
            displayedDetail,
            detail,
            scope,
            detailRequestOid,
            detailLoading,
            detailLoadError,
            repository,
            context,
            collection
        )
    }
}
