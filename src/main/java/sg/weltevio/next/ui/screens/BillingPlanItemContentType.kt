/*
 * Turns an item-level content-type function into an index lookup: invoke(i) returns
 * contentType(items[i]), and an out-of-range index throws.
 */
package sg.weltevio.next.ui.screens

import kotlin.jvm.internal.Lambda

internal class BillingPlanItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(
            items[p1],
        )
    }
}
