/*
 * Sets a shared boolean to true from an add icon in a top bar row. This code never sets it back to
 * false, so the holder of the state must reset it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Top bar action that opens the add-friend dialog.
internal class TopBarActions(
	private val showAddDialog: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(
		scope: RowScope,
	) {
		// Each tap writes true into the shared state, which recomposes whatever reads it; the
		// content description is the label that accessibility services read out.
		IconButton(
			onClick = { showAddDialog.value = true },
			content = { Icon(Icons.Default.Add, contentDescription = "添加好友") },
		)
	}
}
