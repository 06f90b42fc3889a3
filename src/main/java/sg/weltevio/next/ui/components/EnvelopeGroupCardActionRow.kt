/*
 * Renders, only while a review is in progress, a row holding a delete button and a cancel button
 * that drive the envelope card's dialogs through shared MutableState flags. Delete closes the
 * processing dialog and then opens the delete confirmation, while cancel only closes the
 * processing dialog. Both buttons stay disabled whenever isPrivatizingRejected is true.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

internal class EnvelopeGroupCardActionRow(
    private val isReviewing: Boolean,
    private val showProcessingDialog: MutableState<Boolean>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val isPrivatizingRejected: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Outside review nothing is emitted, not even an empty row.
        if (isReviewing) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick =
                    fun() {
                        // The delegated local writes straight through to showProcessingDialog, so
                        // assigning it closes that dialog.
                        var it by showProcessingDialog
                        it = false
                        showDeleteConfirmDialog.value = true
                    }, content =
                    ExpressEnvelopeStackSingletons.processingDeleteLabel,
                    enabled = !isPrivatizingRejected.value
                )
                TextButton(onClick =
                    fun() {
                        var it by showProcessingDialog
                        it = false
                    }, content =
                    ExpressEnvelopeStackSingletons.processingCancelLabel,
                    enabled = !isPrivatizingRejected.value)
            }
        }
    }
}
