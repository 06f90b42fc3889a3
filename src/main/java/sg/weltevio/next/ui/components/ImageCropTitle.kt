/*
 * Shows the given title as text in the wqyMicrohei font family.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ImageCropTitle(title: String) {
    Text(title, fontFamily = wqyMicrohei)
}
