/*
 * Shows a titled column of visibility-count choices for strangers, with one row for each entry of
 * strangerOptions, and writes the tapped choice back into state the caller owns. A click sets
 * strangerLimit to that count and then sets showStrangerSheet to false, so the same handler
 * records the choice and signals the caller to hide the panel.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 陌生人可见篇数选择面板内容。
 */
@Suppress("FunctionName")
@Composable
fun ColumnScope.StrangerCountSheetContent(
    strangerOptions: List<Int>,
    strangerLimit: MutableState<Int>,
    showStrangerSheet: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "陌生人可见篇数",
            modifier = Modifier.padding(16.dp),
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            style = MaterialTheme.typography.titleMedium
        )
        // Labels come from getLabel with true as a second argument, whereas the friend panel
        // passes only the count. A row is selected by equality with strangerLimit.value, so a
        // limit absent from strangerOptions leaves no row marked.
        strangerOptions.forEach { count ->
            VisibilityOptionItem(
                label = getLabel(count, true),
                isSelected = strangerLimit.value == count,
                onClick = {
                    strangerLimit.value = count
                    showStrangerSheet.value = false
                }
            )
        }
    }
}
