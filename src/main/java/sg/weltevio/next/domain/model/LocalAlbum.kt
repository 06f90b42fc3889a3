/*
 * Holds an album's id, name, item count and optional cover image Uri.
 */
package sg.weltevio.next.domain.model

import android.net.Uri

data class LocalAlbum(
    val id: String,
    val name: String,
    val count: Int,
    val coverUri: Uri? = null
)
