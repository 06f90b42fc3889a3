/*
 * Fills a button row with either a white 24dp spinner or white confirmation text, chosen by the
 * shared loading flag.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun RowScope.DeleteAccountButtonContent(isLoading: MutableState<Boolean>) {
    // Reading isLoading.value here subscribes this composable to the state, so it recomposes when
    // the flag flips.
    if (isLoading.value) {
        CircularProgressIndicator(Modifier.size(24.dp), color = Color.White)
    } else {
        Text("确认注销", color = Color.White, fontFamily = wqyMicrohei)
    }
}
