/*
 * A click handler that passes the bound option's sku to onSelect each time it is invoked.
 */
package sg.weltevio.next.ui.screens

internal class BillingPlanSkuClick(
    private val onSelect: (String) -> Unit,
    private val option: BillingPlanOption,
) : () -> Unit {
    override fun invoke() {
        onSelect(option.sku)
    }
}
