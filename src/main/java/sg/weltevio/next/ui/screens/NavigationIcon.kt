/*
 * Back-arrow icon button that calls the supplied onNavigateBack on tap and keeps no state of its
 * own.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun NavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        // The content description labels the arrow for accessibility services.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
        )
    }
}
