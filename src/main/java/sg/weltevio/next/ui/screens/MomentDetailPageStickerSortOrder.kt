/*
 * Orders sticker collections by ascending sortOrder using compareValues; collections with equal
 * sortOrder compare as equal.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.MomentStickerCollection

class MomentDetailPageStickerSortOrder : Comparator<MomentStickerCollection> {
    override fun compare(first: MomentStickerCollection, second: MomentStickerCollection): Int {
        return compareValues(first.sortOrder, second.sortOrder)
    }
}
