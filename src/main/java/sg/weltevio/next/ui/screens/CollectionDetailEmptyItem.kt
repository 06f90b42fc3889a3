/*
 * Shows the placeholder for a collection with no entries, centred inside 48dp of vertical padding.
 * The canManage flag decides both which message appears and whether an action button is shown. The
 * button does no work itself; it hands control back to the caller through onAddDiaries.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

class CollectionDetailEmptyItem(
    private val canManage: Boolean,
    private val onAddDiaries: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Managers get the longer of the two fixed messages, and other viewers get the
                // short one.
                val emptyMessage = if (canManage) {
                    "\u8fd9\u4e2a\u5408\u96c6\u8fd8\u662f\u7a7a\u7684\uff0c\u53ef\u4ee5\u4ece\u5df2\u6709\u52a8\u6001\u91cc\u6279\u91cf\u52a0\u5165\uff0c\u4e5f\u53ef\u4ee5\u53d1\u5e03\u65f6\u9009\u62e9\u52a0\u5165\u3002"
                } else {
                    "\u8fd9\u4e2a\u5408\u96c6\u8fd8\u662f\u7a7a\u7684\u3002"
                }
                Text(
                    text = emptyMessage,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Only managers get the button. The 16dp Spacer sits inside the same check, so
                // other viewers see no empty gap under the message.
                if (canManage) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = onAddDiaries) {
                        Text("\u6269\u5145\u52a8\u6001", fontFamily = wqyMicrohei)
                    }
                }
            }
    }
}
