package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Back button shown as the navigation icon of the friend list top bar.
internal class TopBarNavigationIcon(
	private val onNavigateBack: () -> Unit,
) {
	@Composable
	operator fun invoke() {
		// Only forwards the click; what going back means is up to onNavigateBack.
		IconButton(
			onClick = onNavigateBack,
			content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") },
		)
	}
}
