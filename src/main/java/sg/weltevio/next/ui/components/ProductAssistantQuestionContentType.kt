/*
 * Maps a lazy-list index to the content type of the question at that index; an out-of-range index
 * throws.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto

internal class ProductAssistantQuestionContentType(
    private val contentType: (ProductAssistantSuggestedQuestionDto) -> Any?,
    private val items: List<ProductAssistantSuggestedQuestionDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
