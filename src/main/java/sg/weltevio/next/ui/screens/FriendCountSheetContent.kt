/*
 * Shows a titled column of visibility-count choices for friends, with one row for each entry of
 * friendOptions, and writes the tapped choice back into state the caller owns. Tapping a row sets
 * friendLimit to that count and then sets showFriendSheet to false, so one click both records the
 * choice and tells the caller to close the panel.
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
 * 好友可见篇数选择面板内容。
 */
@Suppress("FunctionName")
@Composable
fun ColumnScope.FriendCountSheetContent(
    friendOptions: List<Int>,
    friendLimit: MutableState<Int>,
    showFriendSheet: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "好友可见篇数",
            modifier = Modifier.padding(16.dp),
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            style = MaterialTheme.typography.titleMedium
        )
        // A row is marked selected when its count equals friendLimit.value, so with options [3,
        // 10] and a limit of 10 only the second row is marked; a limit missing from the list marks
        // none.
        friendOptions.forEach { count ->
            VisibilityOptionItem(
                label = getLabel(count),
                isSelected = friendLimit.value == count,
                onClick = {
                    friendLimit.value = count
                    showFriendSheet.value = false
                }
            )
        }
    }
}
