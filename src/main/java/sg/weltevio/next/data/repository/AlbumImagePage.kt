package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.DiaryImage

/** One page of album images. */
data class AlbumImagePage(
    /** Images in the page. */
    val images: List<DiaryImage>,
    /** Total number of images available. */
    val total: Int,
    /** The offset to pass for the next page. */
    val nextOffset: Int,
    /** True when more pages are available. */
    val hasMore: Boolean
)
