/*
 * Turns a row index into the content type that the given function computes for items[index].
 */
package sg.weltevio.next.ui.screens

internal class MomentReplyStickerPillRowContentType(
    private val contentType: (item: MomentQuickSticker) -> Any?,
    private val items: List<MomentQuickSticker>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
