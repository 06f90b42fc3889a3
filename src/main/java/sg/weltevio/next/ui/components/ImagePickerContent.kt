/*
 * Draws the scrollable album list with a scrollbar laid over its right edge. The LazyColumn and
 * LazyListScrollbar share one LazyListState, so the scrollbar follows the list's scroll position.
 * Each row comes from an ImagePickerItemContent built from the current album list and the shared
 * selection and menu states.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.LocalAlbum

internal class ImagePickerContent(
    private val albumListState: LazyListState,
    private val albums: MutableState<List<LocalAlbum>>,
    private val selectedAlbumId: MutableState<String>,
    private val albumMenuExpanded: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = albumListState
            ) {
                // This one snapshot of the list both sets the row count and is passed to every
                // row, so each row's index lookup stays within the list that fixed the count; an
                // empty list gives no rows.
                val albumList = albums.value
                items(
                    count = albumList.size
                ) { albumIndex ->
                    ImagePickerItemContent(
                        albums = albumList,
                        selectedAlbumId = selectedAlbumId,
                        albumMenuExpanded = albumMenuExpanded
                    )(albumIndex)
                }
            }
            // Placed after the list inside the Box so it draws on top, aligned to the centre-end
            // and inset 8 dp at the top and bottom.
            LazyListScrollbar(
                state = albumListState,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(
                        top = 8.dp,
                        end = PHOTO_SCROLLBAR_END_PADDING,
                        bottom = 8.dp
                    )
            )
        }
    }
}
