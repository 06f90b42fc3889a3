/*
 * Applies pending removals, then additions, to one collection through the repository while the
 * submitting flag is true. Each successful call replaces the tracked collection with the
 * repository's result; a failure's message, or a fixed fallback, is toasted and the collection is
 * not reported. Otherwise a summary toast is shown and the latest collection goes to onAdded.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

internal class SubmitCollectionChanges(
    private val collection: DiaryCollection,
    private val toRemove: Set<String>,
    private val repository: DiaryRepository,
    private val toAdd: Set<String>,
    private val context: Context,
    private val onAdded: (DiaryCollection) -> Unit,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        submitting.value = true
        // Stays the input collection when both sets are empty, so onAdded still receives it.
        var lastCollection = collection
        var error: String? = null

        if (toRemove.isNotEmpty()) {
            repository.removeDiariesFromCollection(collection.oid, toRemove.toList()).fold(
                onSuccess = { lastCollection = it },
                onFailure = { error = it.message ?: "移出失败" },
            )
        }

        // Additions are skipped if removal already failed
        if (error == null && toAdd.isNotEmpty()) {
            repository.addDiariesToCollection(collection.oid, toAdd.toList(), true).fold(
                onSuccess = { lastCollection = it },
                onFailure = { error = it.message ?: "加入失败" },
            )
        }

        error?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        } ?: run {
            // With 2 to add and 1 to remove, the toast joins two parts with a full-width comma.
            val message = buildList {
                if (toAdd.isNotEmpty()) add("加入 ${toAdd.size} 条")
                if (toRemove.isNotEmpty()) add("移出 ${toRemove.size} 条")
            }.joinToString("，")
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            onAdded(lastCollection)
        }

        submitting.value = false
    }
}
