/*
 * Shows a row text label whose wording is one of two fixed strings, chosen by chooseDates.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
@Suppress("ComposableLambdaParameterNaming")
internal fun RowScope.ChooseDatesLabel(chooseDates: Boolean) {
    Text(
        text = if (chooseDates) "改为全部" else "选择日期"
    )
}
