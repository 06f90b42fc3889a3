/*
 * Wraps the editor's cover-picker inputs in a no-argument function object, so it can be passed
 * wherever a () -> Unit click handler is expected.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class CollectionEditorCoverPickerAction(
    private val isPro: Boolean,
    private val onOpenPro: () -> Unit,
    private val context: Context,
    private val coverPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val uploadingCoverState: MutableState<Boolean>,
    private val showCoverPermissionPurposeDialogState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards every stored value to openCoverPicker by name; the two MutableState
     * fields are passed as holders rather than as their current values.
     */
    override fun invoke() {
        openCoverPicker(
            isPro = isPro,
            onOpenPro = onOpenPro,
            context = context,
            coverPicker = coverPicker,
            uploadingCover = uploadingCoverState,
            showPermissionPurposeDialog = showCoverPermissionPurposeDialogState,
        )
    }
}
