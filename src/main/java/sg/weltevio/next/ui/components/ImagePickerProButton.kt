/*
 * Renders a button that first sets the shared multi-select pro dialog flag to false and then opens
 * the pro membership screen, tagging the visit as a feature-paywall entry.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.screens.ProActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class ImagePickerProButton(
    val context: Context,
    val showMultiSelectProDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = remember(
                context
            ) {
                {
                    // The flag is cleared before the activity opens, so the dialog is already
                    // dismissed when the user comes back.
                    showMultiSelectProDialog.value = false
                    ProActivity.open(context, MembershipEntrySource.FEATURE_PAYWALL)
                }
            }
        ) {
            Text("了解专业版", fontFamily = wqyMicrohei)
        }
    }
}
