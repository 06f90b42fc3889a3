/*
 * Adapts an item-based span function to the grid's index form. The scope, which may be null,
 * passes through unchanged, and idx picks the AvatarFrameStyle from items.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class AvatarFrameItemSpan(private val span: Function2<LazyGridItemSpanScope?, Any?, GridItemSpan>, private val items: List<AvatarFrameStyle>) : Function2<LazyGridItemSpanScope?, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope?, idx: Int): GridItemSpan {
        return span.invoke(scope, items[idx])
    }
}
