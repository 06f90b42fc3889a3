/*
 * Renders the confirm button of a sticker-deletion prompt. A click takes the sticker held in
 * stickerToDelete, marks a deletion as in progress, and deletes it through the repository in the
 * given scope. Either outcome shows a toast, and the busy flag and selection are cleared
 * afterwards.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.data.repository.withFavoriteStickers
import sg.weltevio.next.domain.model.Sticker
import sg.weltevio.next.domain.model.StickerCategory

@Composable
internal fun StickerDeleteButton(
    scope: CoroutineScope,
    stickerRepository: StickerRepository,
    stickerCategories: MutableState<List<StickerCategory>>,
    context: Context,
    stickerToDelete: MutableState<Sticker?>,
    isDeletingSticker: MutableState<Boolean>,
    stickers: MutableState<List<Sticker>>,
) {
    // A null stickerToDelete makes the click a no-op. The button stays disabled while
    // isDeletingSticker is true, so a second delete cannot start before the first finishes.
    TextButton(
        onClick = {
            val sticker = stickerToDelete.value ?: return@TextButton
            isDeletingSticker.value = true
            scope.launch {
                // The sticker list is filtered by oid before the categories are rebuilt, so
                // withFavoriteStickers works from the list without the deleted sticker.
                stickerRepository.deleteSticker(sticker.oid).fold(
                    onSuccess = {
                        stickers.value = stickers.value.filterNot { s ->
                            s.oid == sticker.oid
                        }
                        stickerCategories.value = withFavoriteStickers(
                            stickerCategories.value,
                            stickers.value
                        )
                        Toast.makeText(context, "\u5df2\u5220\u9664", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { error ->
                        Toast.makeText(
                            context,
                            error.message ?: "\u5220\u9664\u5931\u8d25",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
                // The reset runs after both outcomes, so a failed delete also drops the selection.
                isDeletingSticker.value = false
                stickerToDelete.value = null
            }
        },
        enabled = !isDeletingSticker.value
    ) {
        Text("\u5220\u9664")
    }
}
