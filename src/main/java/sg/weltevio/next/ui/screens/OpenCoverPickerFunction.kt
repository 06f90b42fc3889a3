/*
 * Wraps a call to openCoverPicker and its captured arguments as a no-argument function. Because
 * this is a data class, two wrappers built from equal values compare equal. Each invoke forwards
 * every field unchanged to openCoverPicker.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

private data class OpenCoverPickerFunction(
    private val isPro: Boolean,
    private val onOpenPro: () -> Unit,
    private val context: Context,
    private val coverPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val uploadingCover: MutableState<Boolean>,
    private val showCoverPermissionPurposeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openCoverPicker(isPro, onOpenPro, context, coverPicker, uploadingCover, showCoverPermissionPurposeDialog)
    }
}
