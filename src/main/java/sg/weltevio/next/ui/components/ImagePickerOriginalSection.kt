/*
 * Bottom bar holding the original-quality toggle and the confirm action, shown only when
 * effectiveShowOriginalOption is true. It reads the current selection count and toggle value,
 * builds remembered click lambdas, and passes them to ImagePickerOriginalBottomBar. Confirm hands
 * every crop, limit and result setting, plus a copy of the selection, to finishSelection.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.domain.model.LocalMedia

@Composable
internal fun ImagePickerOriginalSection(
    effectiveShowOriginalOption: Boolean,
    selectedImages: SnapshotStateList<LocalMedia>,
    primaryColor: Color,
    onPrimaryColor: Color,
    effectiveMaxSelect: Int,
    diagnostics: FeedbackDiagnosticsStore,
    enableCrop: Boolean,
    maxSelect: Int,
    context: Context,
    cropAspectRatioX: Int,
    cropAspectRatioY: Int,
    cropTitle: String,
    cropLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onResult: (List<LocalMedia>, Boolean) -> Unit,
    originalSelected: MutableState<Boolean>,
    showOriginalInfoDialog: MutableState<Boolean>,
) {
    // When the option is off nothing is emitted, and none of the remember calls below run.
    if (!effectiveShowOriginalOption) return

    // Reading the list size and toggle value during composition subscribes this function to them,
    // so the bar recomposes whenever the selection or the toggle changes.
    val selectedCount = selectedImages.size
    val originalSelectedValue = originalSelected.value
    val primaryColorValue = primaryColor
    val onPrimaryColorValue = onPrimaryColor
    val selectedImagesNotEmpty = selectedImages.isNotEmpty()
    // These lambdas read and write state only when clicked, so they need no remember keys.
    val onToggleOriginal = remember { { originalSelected.value = !originalSelected.value } }
    val onShowOriginalInfo = remember { { showOriginalInfoDialog.value = true } }
    // The keys list every plain parameter the lambda captures; selectedImages and originalSelected
    // are left out because they are read when the lambda runs.
    val onConfirm = remember(
        effectiveMaxSelect,
        diagnostics,
        enableCrop,
        maxSelect,
        context,
        cropAspectRatioX,
        cropAspectRatioY,
        cropTitle,
        cropLauncher,
        onResult,
        effectiveShowOriginalOption,
    ) {
        {
            // selectedImages.toList() copies the selection at click time, so finishSelection gets
            // a plain list instead of the live state list.
            finishSelection(
                effectiveMaxSelect = effectiveMaxSelect,
                diagnostics = diagnostics,
                enableCrop = enableCrop,
                maxSelect = maxSelect,
                context = context,
                cropAspectRatioX = cropAspectRatioX,
                cropAspectRatioY = cropAspectRatioY,
                cropTitle = cropTitle,
                cropLauncher = cropLauncher,
                onResult = onResult,
                effectiveShowOriginalOption = effectiveShowOriginalOption,
                originalSelected = originalSelected,
                selectedMediaList = selectedImages.toList(),
            )
        }
    }

    ImagePickerOriginalBottomBar(
        selectedCount = selectedCount,
        originalSelected = originalSelectedValue,
        primaryColor = primaryColorValue,
        onPrimaryColor = onPrimaryColorValue,
        selectedImagesNotEmpty = selectedImagesNotEmpty,
        onToggleOriginal = onToggleOriginal,
        onShowOriginalInfo = onShowOriginalInfo,
        onConfirm = onConfirm,
    )
}
