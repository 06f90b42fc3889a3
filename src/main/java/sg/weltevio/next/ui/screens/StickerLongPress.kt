/*
 * Wraps a long-press action that forwards the captured sticker only when it belongs to the
 * favourite category; otherwise the press does nothing.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Sticker

internal class StickerLongPress(
    private val isFavoriteCategory: Boolean,
    private val onStickerLongPress: (Sticker) -> Unit,
    private val sticker: Sticker
) : () -> Unit {
    override fun invoke() {
        if (isFavoriteCategory) {
            onStickerLongPress(sticker)
        }
    }
}
