/*
 * Turns each emitted pager page into a year and month and passes them to onMonthChange.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class MonthChangeCollector<T>(
    private val baseYear: Int,
    private val baseMonth: Int,
    private val centerPage: Int,
    private val onMonthChange: (Int, Int) -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The offset counts from centerPage, so emitting centerPage + 3 passes offset 3.
        val (year, month) = monthValue(baseYear, baseMonth, value - centerPage)
        onMonthChange(year, month)
    }
}
