/*
 * Renders the dismiss button of the sticker-deletion prompt; a click clears stickerToDelete
 * without calling the repository or changing the sticker list.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.Sticker

@Composable
internal fun StickerDeleteCancelButton(
    stickerToDelete: MutableState<Sticker?>,
) {
    TextButton(
        onClick = { stickerToDelete.value = null }
    ) {
        Text("\u53d6\u6d88")
    }
}
