/*
 * Renders a full-width, pill-shaped button for starting a new draft; a click goes straight to the
 * onNew callback. The canCreate flag given at construction decides whether the button accepts
 * taps.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

private class CloudDiaryDraftsNewButtonContent(
    private val onNew: () -> Unit,
    private val canCreate: Boolean
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = onNew,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp).height(48.dp),
            enabled = canCreate,
            shape = CircleShape
        ) {
            // The icon is tinted white and set 7 dp from the bold label by the spacer that
            // follows.
            AppIcon("pencil", 15.dp, Color.White)
            Spacer(Modifier.width(7.dp))
            Text("新建草稿", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        }
    }
}
