/*
 * Loads the selected album's images into caller-owned Compose state and records diagnostics around
 * the load. It first clears the loading flag, preview index and list, so the UI starts from a
 * blank loading state. It then fetches every image with no limit, drops repeated ids and publishes
 * the list. On failure it records a failed event and shows a long toast. isLoading is reset in
 * finally on every exit path.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.repository.MediaManager
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.LocalMedia

internal suspend fun loadPickerImages(
    diagnostics: FeedbackDiagnosticsStore?,
    effectiveMaxSelect: Int,
    isPro: Boolean,
    mediaManager: MediaManager,
    context: Context,
    isLoading: MutableState<Boolean>,
    previewingImageIndex: MutableState<Int?>,
    images: MutableState<List<LocalMedia>>,
    selectedAlbumId: MutableState<String>
) {
    isLoading.value = true
    // Cleared before the list changes, so no preview index points into the old list.
    previewingImageIndex.value = null
    images.value = emptyList()
    // elapsedRealtime is monotonic, so the recorded duration is unaffected by wall-clock changes.
    val actionStartMs = android.os.SystemClock.elapsedRealtime()
    diagnostics?.record(
        category = "screen",
        name = "photo_picker_open",
        metadata = mapOf(
            "control" to "limit_$effectiveMaxSelect",
            "phase" to if (isPro) "pro" else "free"
        )
    )
    try {
        val fetched =
            mediaManager.fetchLocalImages(
                limit = null,
                albumId = selectedAlbumId.value
            )
        // Keep only the first entry for each media id, preserving order
        val deduplicated = LinkedHashMap<Long, LocalMedia>()
        // For example, ids [5, 3, 5, 7] become [5, 3, 7], and the first entry with id 5 is kept.
        for (media in fetched) deduplicated.putIfAbsent(media.id, media)

        // The logged size counts images after duplicates are dropped, for example images_3 in the
        // case above.
        images.value = deduplicated.values.toList()
        diagnostics?.record(
            category = "action",
            name = "photo_picker_index",
            result = "success",
            metadata = mapOf(
                "phase" to "images_${images.value.size}",
                "duration_ms" to (android.os.SystemClock.elapsedRealtime() - actionStartMs).toString()
            )
        )
    } catch (e: Exception) {
        // Runs before any failure handling, so an exception rethrown here skips the failed event
        // and the toast.
        rethrowIfCancellation(e)
        diagnostics?.record(
            category = "action",
            name = "photo_picker_index",
            result = "failed"
        )
        // The list is still empty from the reset at the start, so a failure leaves no images plus
        // this message.
        Toast.makeText(context, "暂时无法读取相册，请检查照片权限后重试", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the loading flag is always cleared.
        isLoading.value = false
    }
}
