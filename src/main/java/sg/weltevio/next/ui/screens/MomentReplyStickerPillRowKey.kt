/*
 * Turns a row index into the key that the given function computes for items[index].
 */
package sg.weltevio.next.ui.screens

internal class MomentReplyStickerPillRowKey(
    private val key: (item: MomentQuickSticker) -> Any,
    private val items: List<MomentQuickSticker>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
