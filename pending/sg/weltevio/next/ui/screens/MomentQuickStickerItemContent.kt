/*
 * Adds one quick-sticker card per entry to a lazy list, flags the card whose sticker is being
 * sent, and blocks clicks on all cards while sending.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import sg.weltevio.next.domain.model.MomentStickerItem

internal fun LazyListScope.momentQuickStickerItems(
    stickers: List<MomentQuickSticker>,
    itemWidth: Dp,
    visualTheme: MomentDetailVisualTheme,
    sendingStickerOid: String?,
    disableAll: Boolean,
    onStickerClick: (MomentStickerItem) -> Unit,
) {
    // A card's sending flag is true only when its stickerOid equals sendingStickerOid. The click
    // lambda is remembered per callback and item, so recomposition reuses it until either changes.
    items(stickers) { item ->
        MomentQuickStickerCard(
            item,
            itemWidth,
            visualTheme,
            sendingStickerOid == item.sticker.stickerOid,
            // Dim every other sticker while one is being sent
            disableAll && sendingStickerOid != item.sticker.stickerOid,
            !disableAll,
            remember(onStickerClick, item) { { onStickerClick(item.sticker) } },
        )
    }
}
