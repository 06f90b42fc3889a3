/*
 * A one-argument function that ignores its argument and always returns null.
 */
package sg.weltevio.next.ui.screens

import kotlin.jvm.internal.Lambda

internal object BillingPlanItemContentTypeNull : Lambda<Void?>(1), kotlin.jvm.functions.Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
