/*
 * Maps a lazy-list index to the key of the question at that index; an out-of-range index throws.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto

internal class ProductAssistantQuestionKey(
    private val key: (ProductAssistantSuggestedQuestionDto) -> Any,
    private val items: List<ProductAssistantSuggestedQuestionDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
