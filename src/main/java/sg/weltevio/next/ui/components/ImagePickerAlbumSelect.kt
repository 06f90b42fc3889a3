/*
 * Click handler for one album entry: stores that album's id as the selected album, then closes the
 * album menu by clearing its expanded flag.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.LocalAlbum

/**
 * 选择相册
 */
internal class ImagePickerAlbumSelect(
    private val album: LocalAlbum,
    private val selectedAlbumId: MutableState<String>,
    private val albumMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedAlbumId.value = album.id
        albumMenuExpanded.value = false
    }
}
