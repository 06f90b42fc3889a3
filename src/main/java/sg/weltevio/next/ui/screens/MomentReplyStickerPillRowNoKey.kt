/*
 * A function that returns null as its result for every sticker.
 */
package sg.weltevio.next.ui.screens

internal object MomentReplyStickerPillRowNoKey : (MomentQuickSticker) -> Any? {
    override fun invoke(item: MomentQuickSticker): Any? = null
}
