/*
 * Callback that stores the chosen sticker path in a shared, nullable Compose state holder.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

internal class OnStickerPathSelected(
    private val selectedStickerPath: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        selectedStickerPath.value = path
    }
}
