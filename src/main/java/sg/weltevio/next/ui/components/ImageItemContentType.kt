package sg.weltevio.next.ui.components

import sg.weltevio.next.domain.model.LocalMedia

/**
 * Gives every item the same null content type.
 */
internal class ImageItemContentType(
    private val items: List<LocalMedia>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        // No distinct content type; the lookup still checks the index.
        items[index]
        return null
    }
}
