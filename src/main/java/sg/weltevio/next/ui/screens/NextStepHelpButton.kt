package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 顶部说明 */
@Composable
private fun HelpButton(helpOpen: MutableState<Boolean>) = IconButton(onClick = { helpOpen.value = true }) {
}
