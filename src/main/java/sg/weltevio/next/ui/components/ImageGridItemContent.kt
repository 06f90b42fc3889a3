/*
 * Renders one cell of an image picker grid as a function object that a lazy grid calls with its
 * item scope and an index. It fetches the media at that index and looks up its position in the
 * shared selected list by id, which gives a 1-based selection order. It then builds remembered
 * click and long-click handlers that act on that same selection list and on the dialog and preview
 * states. The resulting values go to ImageGridItem, which draws the cell.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.domain.model.LocalMedia

internal class ImageGridItemContent(
    private val items: List<LocalMedia>,
    private val selectedImages: SnapshotStateList<LocalMedia>,
    private val primaryColor: Color,
    private val onPrimaryColor: Color,
    private val maxSelect: Int,
    private val isPro: Boolean,
    private val multiSelectRequiresPro: Boolean,
    private val effectiveMaxSelect: Int,
    private val showMultiSelectProDialog: MutableState<Boolean>,
    private val previewingImageIndex: MutableState<Int?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val image = items[index]
        // The match is by id, so a selected entry counts even if it is a different LocalMedia
        // instance with the same id; indexOfFirst scans the whole selection on every composition.
        val selectIndex = selectedImages.indexOfFirst { it.id == image.id }
        val isSelected = selectIndex != -1
        // The order shown is 1-based: the third selected entry (selectIndex 2) shows 3, and an
        // unselected image gives 0.
        val selectOrder = if (isSelected) selectIndex + 1 else 0
        // The handler is rebuilt only when one of these keys changes; selectedImages and the two
        // MutableState holders are not keys, so the handler keeps the instances captured when it
        // was built.
        val onClick = remember(
            maxSelect,
            isPro,
            multiSelectRequiresPro,
            effectiveMaxSelect,
            image,
            index
        ) {
            ImagePickerItemClick(
                maxSelect = maxSelect,
                media = image,
                index = index,
                selectedImages = selectedImages,
                isPro = isPro,
                multiSelectRequiresPro = multiSelectRequiresPro,
                effectiveMaxSelect = effectiveMaxSelect,
                showMultiSelectProDialog = showMultiSelectProDialog,
                previewingImageIndex = previewingImageIndex
            )
        }
        // The long-press toggle takes no index, so index is not a key here, unlike the click
        // handler above.
        val onLongClick = remember(
            maxSelect,
            isPro,
            multiSelectRequiresPro,
            effectiveMaxSelect,
            image
        ) {
            ImagePickerToggleAction(
                media = image,
                selectedImages = selectedImages,
                maxSelect = maxSelect,
                isPro = isPro,
                multiSelectRequiresPro = multiSelectRequiresPro,
                effectiveMaxSelect = effectiveMaxSelect,
                showMultiSelectProDialog = showMultiSelectProDialog
            )
        }
        ImageGridItem(
            image = image,
            isSelected = isSelected,
            selectIndex = selectOrder,
            primaryColor = primaryColor,
            onPrimaryColor = onPrimaryColor,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
}
