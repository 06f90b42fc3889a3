/*
 * Wraps the album list in a full-size Material surface, used as the body of an animated visibility
 * block. The visibility scope it receives is not used. The surface takes the theme's surface
 * colour, with no tonal elevation and a 2 dp shadow. It hands the shared list state and the album,
 * selection and menu states straight to ImagePickerContent, which draws the list inside it.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.LocalAlbum

internal class ImagePickerAnimatedContent(
    private val albumListState: LazyListState,
    private val albums: MutableState<List<LocalAlbum>>,
    private val selectedAlbumId: MutableState<String>,
    private val albumMenuExpanded: MutableState<Boolean>
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            content = ImagePickerContent(
                albumListState = albumListState,
                albums = albums,
                selectedAlbumId = selectedAlbumId,
                albumMenuExpanded = albumMenuExpanded
            )
        )
    }
}
