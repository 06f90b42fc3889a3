package sg.weltevio.next.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sg.weltevio.next.data.import_.KehuaImportEngine

// Small state helpers the import screen's composables use to read the import state and store the picked Uri.
private fun readImportState(state: State<KehuaImportEngine.State>): KehuaImportEngine.State = state.value

/**
 * A null uri is stored too, clearing the earlier pick.
 */
private fun setPickedUri(state: MutableState<Uri?>, uri: Uri?) {
    // Composables that read this state recompose after the write.
    state.value = uri
}
