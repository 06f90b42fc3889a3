/*
 * Wraps a category-pick callback as a no-argument action that reports the captured category's oid
 * when invoked.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.StickerCategory

internal class StickerCategoryPick(
    private val onPickCategory: (String) -> Unit,
    private val category: StickerCategory
) : () -> Unit {
    override fun invoke() {
        onPickCategory(category.oid)
    }
}
