/*
 * Reads images from the device's MediaStore image collection on the IO dispatcher.
 * fetchLocalImages returns one newest-first page of images, optionally limited to one bucket.
 * fetchAlbums returns a bucket summary list headed by a synthetic entry with RECENT_ALBUM_ID, and
 * passing that id back to fetchLocalImages drops the bucket filter so it pages over all images.
 * Both methods copy cursor rows into model objects and close the cursor with use. A null cursor
 * gives an empty list, or only the recent entry with count 0 and a null cover.
 */
package sg.weltevio.next.data.repository

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import sg.weltevio.next.domain.model.LocalAlbum
import sg.weltevio.next.domain.model.LocalMedia

class MediaManager(private val context: Context) {

    /**
     * A null limit means no LIMIT at all. The offset counts rows of the sorted result, so offset
     * 200 with limit 100 returns the third page of 100.
     */
    suspend fun fetchLocalImages(
        limit: Int? = 100,
        offset: Int = 0,
        albumId: String? = null,
    ): List<LocalMedia> = withContext(Dispatchers.IO) {
        val mediaList = mutableListOf<LocalMedia>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE
        )

        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null, blank or recent id gives null selectionArgs, which also makes selection null, so
        // the query covers every bucket.
        val selectionArgs = albumId
            ?.takeIf { it.isNotBlank() && it != RECENT_ALBUM_ID }
            ?.let { arrayOf(it) }
        val selection = selectionArgs?.let { MediaStore.Images.Media.BUCKET_ID + " = ?" }
        // The _ID tiebreaker fixes the order of images that share a DATE_ADDED, so consecutive
        // pages neither repeat nor skip rows.
        val sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC, " +
            MediaStore.Images.Media._ID + " DESC"

        // From API 26 on, paging, sort and filter all go through the query-args Bundle.
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val args = Bundle().apply {
                limit?.let {
                    putInt(ContentResolver.QUERY_ARG_LIMIT, it)
                }
                // The offset is always put, even when limit is null.
                putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
                // selection and selectionArgs are both null or both set, so the two keys are added
                // together.
                if (!selection.isNullOrBlank()) {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                }
            }
            context.contentResolver.query(uri, projection, args, null)
        } else {
            // Before API 26 paging is expressed by appending LIMIT/OFFSET to the sort order.
            val legacySortOrder = limit?.let {
                "$sortOrder LIMIT $it OFFSET $offset"
            } ?: sortOrder
            context.contentResolver.query(uri, projection, selection, selectionArgs, legacySortOrder)
        }

        cursor?.use { cur ->
            val idColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val mimeColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val dateColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val sizeColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

            while (cur.moveToNext()) {
                // Throws CancellationException per row once the caller is cancelled, which stops
                // reading a large cursor; use still closes it.
                currentCoroutineContext().ensureActive()
                val id = cur.getLong(idColumn)
                val name = cur.getString(nameColumn)
                val mime = cur.getString(mimeColumn)
                val date = cur.getLong(dateColumn)
                val size = cur.getLong(sizeColumn)
                val contentUri = ContentUris.withAppendedId(uri, id)

                mediaList.add(
                    LocalMedia(
                        id = id,
                        uri = contentUri,
                        fileName = name,
                        mimeType = mime,
                        dateAdded = date,
                        size = size
                    )
                )
            }
        }
        mediaList
    }

    suspend fun fetchAlbums(): List<LocalAlbum> = withContext(Dispatchers.IO) {
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media._ID,
        )
        // Keeps buckets in order of first appearance. Since rows come newest first, albums end up
        // ordered by their newest image.
        val albums = linkedMapOf<String, LocalAlbum>()
        var recentCount = 0
        var recentCoverUri: android.net.Uri? = null
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder,
        )
        cursor?.use { cur ->
            val bucketIdColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val idColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (cur.moveToNext()) {
                // This is counted before the bucket check, so an image with a null bucket id adds
                // to the recent total but to no album.
                recentCount++
                val id = cur.getLong(idColumn)
                val coverUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id,
                )
                // The first row is the newest image, so it becomes the recent cover, just as each
                // album's cover is the row that created its entry.
                if (recentCoverUri == null) recentCoverUri = coverUri
                val bucketId = cur.getString(bucketIdColumn) ?: continue
                // A null or blank bucket name is replaced by the fixed fallback label.
                val bucketName = cur.getString(bucketNameColumn).orEmpty().ifBlank { "未知相册" }
                val current = albums[bucketId]
                if (current == null) {
                    albums[bucketId] = LocalAlbum(
                        id = bucketId,
                        name = bucketName,
                        count = 1,
                        coverUri = coverUri,
                    )
                } else {
                    // copy bumps only the count and leaves the cover on the album's newest image.
                    albums[bucketId] = current.copy(count = current.count + 1)
                }
            }
        }
        // The recent entry is always first, even when no images were found.
        buildList {
            add(
                LocalAlbum(
                    id = RECENT_ALBUM_ID,
                    name = "最近项目",
                    count = recentCount,
                    coverUri = recentCoverUri,
                ),
            )
            addAll(albums.values)
        }
    }

    companion object {
        const val RECENT_ALBUM_ID = "__recent__"
    }
}
