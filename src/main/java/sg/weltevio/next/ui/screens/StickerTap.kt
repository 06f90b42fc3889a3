/*
 * Handles a sticker tap: when no category has been picked yet, it first picks the selected
 * category, if there is one, and then always reports the tapped sticker.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Sticker

internal class StickerTap(
    private val pickedCategoryOid: String?,
    private val selectedCategoryOid: String?,
    private val onPickCategory: (String) -> Unit,
    private val onStickerTap: (Sticker) -> Unit,
    private val sticker: Sticker
) : () -> Unit {
    override fun invoke() {
        if (pickedCategoryOid == null) {
            selectedCategoryOid?.let(onPickCategory)
        }
        onStickerTap(sticker)
    }
}
