/*
 * Shows the trash usage as a "count/limit" label at the end of the top bar, but only while an
 * access token is held. Before that, the slot stays empty.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.ui.theme.wqyMicrohei

class DiaryTrashScreenTopBarActions(
    private val accessToken: MutableState<String?>,
    private val count: MutableIntState,
    private val limit: MutableIntState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The delegated read subscribes this composable to the token holder, so setting or
        // clearing the token adds or removes the label.
        val currentAccessToken by accessToken
        if (currentAccessToken != null) {
            // Both numbers are read from their holders on each composition. For example, count 3
            // and limit 50 render as "3/50" with 16dp of end padding.
            Text(
                text = "${count.intValue}/${limit.intValue}",
                modifier = Modifier.padding(end = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
        }
    }
}
