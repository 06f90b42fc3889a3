/*
 * Shows a load failure in the collection detail list: the supplied error text, centred, with a
 * text button below it that calls onRetry. The item does not retry anything itself, because
 * whoever builds it supplies both the message and the retry action.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

class CollectionDetailErrorItem(
    private val loadError: String,
    private val onRetry: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The message is displayed exactly as passed in, centred, and long text wraps
                // within the full-width column.
                Text(
                    text = loadError,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    fontFamily = wqyMicrohei,
                )
                // The 10dp Spacer keeps the retry button from sitting directly against the
                // message.
                Spacer(modifier = Modifier.height(10.dp))
                TextButton(onClick = onRetry) {
                    Text("\u91cd\u8bd5", fontFamily = wqyMicrohei)
                }
            }
    }
}
