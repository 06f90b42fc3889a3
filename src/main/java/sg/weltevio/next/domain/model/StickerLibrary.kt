/*
 * Pairs a flat sticker list with categories that each carry their own sticker list.
 */
package sg.weltevio.next.domain.model

data class StickerLibrary(
    val stickers: List<Sticker>,
    val categories: List<StickerCategory>
)
