/*
 * Renders the create-collection button in the collections screen's action area, shown only to the
 * owner on the list view once a page has loaded. It works out how many slots are left from the
 * page's limit and count. It then passes that number and a remembered click handler to
 * OpenShelfButton; the handler calls startCreate with the shared editor and limit states and an
 * empty title.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

class DiaryCollectionsActionsContent(
    private val isOwner: Boolean,
    private val showingDetail: Boolean,
    private val context: Context,
    private val page: MutableState<DiaryCollectionPage?>,
    private val editing: MutableState<DiaryCollection?>,
    private val prefillTitle: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val showLimit: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (isOwner && !showingDetail && page.value != null) {
            // Slots left under the page limit, or null when there is no limit
            val remaining = page.value?.limit?.let { limit ->
                (limit - (page.value?.count ?: 0)).coerceAtLeast(0)
            }
            // With a limit of 10 and a count of 12, the subtraction gives -2 and is clamped to 0.
            // When the page has no limit, OpenShelfButton receives null.
            OpenShelfButton(
                remaining,
                remember(context) {
                    {
                        startCreate(context, page, editing, prefillTitle, showEditor, showLimit, "")
                    }
                }
            )
        }
    }
}
