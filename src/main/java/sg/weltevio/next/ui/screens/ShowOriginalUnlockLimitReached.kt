/*
 * Opens the unlock sheet through its state flag and shows a short toast saying today's
 * original-image quota is used up and a preview was sent.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal fun showOriginalUnlockLimitReached(
    currentContext: Context,
    showOriginalUnlockSheetState: MutableState<Boolean>,
) {
    showOriginalUnlockSheetState.value = true
    Toast.makeText(
        currentContext,
        "今日原图额度已用完，已发送预览图",
        Toast.LENGTH_SHORT,
    ).show()
}
