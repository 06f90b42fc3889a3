/*
 * Callback that stores a diary oid in editingDiaryOid, then opens the edit activity for it through
 * editDiaryLauncher.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

class EditDiaryHandler(
    val editDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val context: Context,
    val editingDiaryOid: MutableState<String?>
): (String) -> Unit {
    override fun invoke(oid: String) {
        // Set before launching, so the oid is already in place when the result comes back.
        editingDiaryOid.value = oid
        editDiaryLauncher.launch(EditDiaryActivity.createIntent(context, oid))
    }
}
