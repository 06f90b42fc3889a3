/*
 * Updates one upload item's progress by copying it through updateUpload, matched by id.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun SnapshotStateList<DiaryImageUploadItem>.setUploadProgress(id: String, progress: Float) {
    updateUpload(id) { it.copy(progress = progress) }
}
