/*
 * Click handler for one grid item that branches on maxSelect. When more than one image may be
 * picked, it passes the selection list, limits, Pro flags and dialog state to toggleSelection.
 * Otherwise it opens the full-size preview at the item's index.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import sg.weltevio.next.domain.model.LocalMedia

/**
 * 图片选择器点击处理
 */
internal class ImagePickerItemClick(
    private val maxSelect: Int,
    private val media: LocalMedia,
    private val index: Int,
    private val selectedImages: SnapshotStateList<LocalMedia>,
    private val isPro: Boolean,
    private val multiSelectRequiresPro: Boolean,
    private val effectiveMaxSelect: Int,
    private val showMultiSelectProDialog: MutableState<Boolean>,
    private val previewingImageIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // maxSelect, not effectiveMaxSelect, chooses the mode, so any value above 1 enters toggle
        // mode even when effectiveMaxSelect is lower; with maxSelect 1 the item's index goes to
        // previewingImageIndex.
        if (maxSelect > 1) {
            toggleSelection(
                selectedImages = selectedImages,
                maxSelect = maxSelect,
                isPro = isPro,
                multiSelectRequiresPro = multiSelectRequiresPro,
                effectiveMaxSelect = effectiveMaxSelect,
                showMultiSelectProDialog = showMultiSelectProDialog,
                media = media,
            )
        } else {
            // 单选：直接点击切换至大图预览
            previewingImageIndex.value = index
        }
    }
}
