/*
 * Records which diary is being edited in shared state, then starts the edit activity for that oid
 * through the supplied result launcher.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

class DiaryEditHandler(
    private val editDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val editingDiaryOid: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(oid: String) {
        // Set before launching, so the oid is already stored when the activity result comes back.
        editingDiaryOid.value = oid
        editDiaryLauncher.launch(EditDiaryActivity.createIntent(context, oid))
    }
}
