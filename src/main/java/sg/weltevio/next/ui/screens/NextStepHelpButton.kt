/*
 * Top-bar help icon that opens the help sheet by setting the caller-owned helpOpen state to true;
 * closing the sheet is left to whoever reads that state.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 顶部说明 */
@Composable
internal fun HelpButton(helpOpen: MutableState<Boolean>) = IconButton(onClick = { helpOpen.value = true }) {
    Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "说明")
}
