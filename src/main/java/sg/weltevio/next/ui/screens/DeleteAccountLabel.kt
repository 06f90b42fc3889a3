/*
 * Renders the delete-account label in wqyMicrohei at default weight; DeleteAccountBoldLabel shows
 * the same text in bold.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DeleteAccountLabel {
    @Composable
    operator fun invoke() {
        Text(
            text = "注销账号",
            fontFamily = wqyMicrohei,
        )
    }
}
