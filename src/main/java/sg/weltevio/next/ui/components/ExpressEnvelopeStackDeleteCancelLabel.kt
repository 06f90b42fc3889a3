/*
 * Holds a cancel label for a button row as one stored lambda, so every read returns the same
 * instance.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ExpressEnvelopeStackDeleteCancelLabel {
  internal val deleteCancelLabelBody: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("取消", fontFamily = wqyMicrohei)
  }
}
