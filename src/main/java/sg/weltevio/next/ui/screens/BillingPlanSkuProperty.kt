/*
 * A property reference to BillingPlanOption.sku; get casts its receiver, so any other receiver
 * type throws ClassCastException.
 */
package sg.weltevio.next.ui.screens

import kotlin.jvm.internal.PropertyReference1Impl

internal object BillingPlanSkuProperty : PropertyReference1Impl(
    BillingPlanOption::class.java,
    "sku",
    "getSku()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as BillingPlanOption).sku
    }
}
