/*
 * Turns an item-level key function into an index lookup: invoke(i) returns key(items[i]), and
 * out-of-range indexes throw.
 */
package sg.weltevio.next.ui.screens

import kotlin.jvm.internal.Lambda

internal class BillingPlanItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key.invoke(
            items[p1],
        )
    }
}
