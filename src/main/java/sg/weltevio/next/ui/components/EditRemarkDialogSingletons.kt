/*
 * Holds one placeholder text lambda, built once, telling the user that leaving the field empty
 * sets no remark.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object EditRemarkDialogSingletons {
  internal val remarkPlaceholder: @Composable () -> Unit = {
    androidx.compose.material3.Text("留空则不设置", fontFamily = wqyMicrohei)
  }
}
