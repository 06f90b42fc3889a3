/*
 * Lays out the body of the add-friend dialog and passes the entered friend code back through
 * callbacks. The text field writes every keystroke into the shared code state. The submit button
 * hands the current value to onSubmit and is enabled only while the value contains a
 * non-whitespace character. Cancel calls onDismiss without touching the code, so the caller must
 * clear it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

// Card content of the add-friend dialog: title, hint, code input and the dismiss/submit buttons.
internal class AddFriendDialogColumnContent(
	private val code: MutableState<String>,
	private val onDismiss: () -> Unit,
	private val onSubmit: (String) -> Unit,
) {
	@Composable
	operator fun invoke(
		scope: ColumnScope,
	) {
		// The 24dp inner padding frames the card. Centring affects only the title and hint,
		// because the field and the button row fill the width.
		Column(
			modifier = Modifier.padding(24.dp),
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Text(
				text = "添加好友",
				style = MaterialTheme.typography.headlineSmall,
				fontFamily = wqyMicrohei,
			)
			Spacer(modifier = Modifier.height(8.dp))
			Text(
				text = "本功能仅为导入以前好友所用，后续大概率会下线掉。",
				fontFamily = wqyMicrohei,
				style = MaterialTheme.typography.bodySmall,
				color = Color.Gray,
			)
			Spacer(modifier = Modifier.height(16.dp))
			// The field is controlled: it shows code.value and onValueChange writes back to it, so
			// without that write typed text would never appear. singleLine stops Enter from adding
			// line breaks.
			OutlinedTextField(
				value = code.value,
				onValueChange = { code.value = it },
				modifier = Modifier.fillMaxWidth(),
				label = { Text("好友码") },
				singleLine = true,
			)
			Spacer(modifier = Modifier.height(24.dp))
			// Arrangement.End pushes cancel and add to the right edge, 8dp apart.
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.End,
			) {
				TextButton(
					onClick = onDismiss,
					content = { Text("取消") },
				)
				Spacer(modifier = Modifier.width(8.dp))
				// isBlank is true for empty and whitespace-only input, so "  " keeps the button
				// disabled. The value is passed untrimmed, so " ab " reaches onSubmit with its
				// spaces.
				Button(
					onClick = { onSubmit(code.value) },
					enabled = !code.value.isBlank(),
					colors = ButtonDefaults.buttonColors(
						containerColor = MaterialTheme.colorScheme.primary,
						contentColor = MaterialTheme.colorScheme.onPrimary,
					),
					content = { Text("添加") },
				)
			}
		}
	}
}
