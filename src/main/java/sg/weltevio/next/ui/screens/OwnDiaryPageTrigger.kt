/*
 * Paging input snapshot; data-class equality lets distinctUntilChanged skip repeated snapshots.
 */
package sg.weltevio.next.ui.screens

data class OwnDiaryPageTrigger(
    val footerVisible: Boolean,
    val nextOffset: Int,
    val nextCursor: String?,
    val canLoad: Boolean
)
