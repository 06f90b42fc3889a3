/*
 * Pairs a MomentStickerItem with a separate name string kept alongside it.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.MomentStickerItem

internal data class MomentQuickSticker(
    val sticker: MomentStickerItem,
    val name: String,
)
