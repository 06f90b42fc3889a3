/*
 * Lays out the image picker's main area: a fixed four-column photo grid over the current image
 * list, a scrollbar overlay driven by the same grid state, a centred spinner during the first
 * load, and an animated album dropdown drawn on top. All picker state lives in holders passed in
 * by the caller, so this body reads and shares them without owning them. Each grid cell is built
 * by ImageGridItemContent with the shared selection and dialog state. The dropdown receives the
 * selected-album and menu-open holders, and any change to the selected album scrolls the grid back
 * to the top.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import sg.weltevio.next.domain.model.LocalAlbum
import sg.weltevio.next.domain.model.LocalMedia

/**
 * Bundles the picker's state holders and selection limits so the screen can be composed with only
 * the scaffold padding; the limits are passed unchanged to every grid cell.
 */
internal class ImagePickerScreenBody(
    private val selectedAlbumId: MutableState<String>,
    private val primaryColor: Color,
    private val onPrimaryColor: Color,
    private val maxSelect: Int,
    private val isPro: Boolean,
    private val multiSelectRequiresPro: Boolean,
    private val effectiveMaxSelect: Int,
    private val images: MutableState<List<LocalMedia>>,
    private val selectedImages: SnapshotStateList<LocalMedia>,
    private val showMultiSelectProDialog: MutableState<Boolean>,
    private val previewingImageIndex: MutableState<Int?>,
    private val isLoading: MutableState<Boolean>,
    private val albumMenuExpanded: MutableState<Boolean>,
    private val albums: MutableState<List<LocalAlbum>>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(modifier = Modifier.padding(innerPadding)) {
            val gridState = rememberLazyGridState()
            // The album list state is remembered out here, not inside the dropdown, because
            // AnimatedVisibility drops its content when hidden; this way the album list keeps its
            // scroll position across open and close.
            val listState = rememberLazyListState()
            // Reading the value here makes this composable recompose on album changes, and it
            // serves as the key of the effect below.
            val currentAlbumId = selectedAlbumId.value

            // Reset the grid position whenever the selected album changes
            LaunchedEffect(currentAlbumId) {
                // The effect restarts whenever the key changes, including the first composition,
                // so a new album always starts at item 0 instead of the old album's offset.
                gridState.scrollToItem(0)
            }

            // Photo Grid
            Box(modifier = Modifier.fillMaxSize()) {
                // The column count here must match the columns value given to the scrollbar below,
                // or the scrollbar will map rows to the wrong positions.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(PHOTO_GRID_SPACING),
                    verticalArrangement = Arrangement.spacedBy(PHOTO_GRID_SPACING),
                    horizontalArrangement = Arrangement.spacedBy(PHOTO_GRID_SPACING)
                ) {
                    // Items are keyed by media id, so cells keep their state when the list is
                    // reloaded or reordered; Compose lazy layouts reject duplicate keys.
                    itemsIndexed(
                        items = images.value,
                        key = { _, media -> media.id }
                    ) { index, image ->
                        ImageGridItemContent(
                            items = images.value,
                            selectedImages = selectedImages,
                            primaryColor = primaryColor,
                            onPrimaryColor = onPrimaryColor,
                            maxSelect = maxSelect,
                            isPro = isPro,
                            multiSelectRequiresPro = multiSelectRequiresPro,
                            effectiveMaxSelect = effectiveMaxSelect,
                            showMultiSelectProDialog = showMultiSelectProDialog,
                            previewingImageIndex = previewingImageIndex
                        )(this, index)
                    }
                }
                
                // Scrollbar overlay
                LazyGridScrollbar(
                    gridState = gridState,
                    columns = 4,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(top = 8.dp, bottom = 8.dp, end = PHOTO_SCROLLBAR_END_PADDING)
                )
            }

            // Loading state (initial load only)
            if (isLoading.value && images.value.isEmpty()) {
                // Shown only while loading with nothing to display yet; a reload over existing
                // images keeps the grid visible without a spinner.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            
            // Dropdown menu for album selection - animated
            AnimatedVisibility(
                visible = albumMenuExpanded.value,
                modifier = Modifier.align(Alignment.TopStart).fillMaxSize().zIndex(2f),
                enter = expandVertically(),
                exit = ExitTransition.None
            ) {
                // The menu fills the box at zIndex 2, so it covers both the grid and the
                // scrollbar. It expands in on open but disappears at once on close.
                ImagePickerAnimatedContent(
                    albumListState = listState,
                    albums = albums,
                    selectedAlbumId = selectedAlbumId,
                    albumMenuExpanded = albumMenuExpanded
                )(this)
            }
        }
    }
}
