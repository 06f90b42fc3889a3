/*
 * Asks for the next album page when an emitted index nears the end of the loaded images.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

import sg.weltevio.next.domain.model.DiaryImage

internal class AlbumPaginationCollector(
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val images: List<DiaryImage>,
    private val currentOnLoadMore: State<() -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 images, index 14 or higher triggers a load. The flags are fixed at construction.
        if (hasMore && !isLoadingMore && images.isNotEmpty() && value >= images.size - 6) {
            currentOnLoadMore.value()
        }
    }
}
