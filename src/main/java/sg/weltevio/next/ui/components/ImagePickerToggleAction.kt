/*
 * Click action that always calls toggleSelection for its media item, with no single-select branch,
 * passing the selection list, limits, Pro flags and dialog state through unchanged.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import sg.weltevio.next.domain.model.LocalMedia

/**
 * 切换选择操作
 */
internal class ImagePickerToggleAction(
    private val media: LocalMedia,
    private val selectedImages: SnapshotStateList<LocalMedia>,
    private val maxSelect: Int,
    private val isPro: Boolean,
    private val multiSelectRequiresPro: Boolean,
    private val effectiveMaxSelect: Int,
    private val showMultiSelectProDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Unlike ImagePickerItemClick, this does not check maxSelect, so toggling happens even
        // when maxSelect is 1.
        toggleSelection(
            selectedImages = selectedImages,
            maxSelect = maxSelect,
            isPro = isPro,
            multiSelectRequiresPro = multiSelectRequiresPro,
            effectiveMaxSelect = effectiveMaxSelect,
            showMultiSelectProDialog = showMultiSelectProDialog,
            media = media,
        )
    }
}
