/*
 * Fetches albums from the media manager, then assigns the whole list to the given state so that
 * its readers recompose.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.repository.MediaManager
import sg.weltevio.next.domain.model.LocalAlbum

/**
 * 加载相册列表并写入状态
 */
internal suspend fun loadAlbums(
    mediaManager: MediaManager,
    albums: MutableState<List<LocalAlbum>>,
) {
    albums.value = mediaManager.fetchAlbums()
}
