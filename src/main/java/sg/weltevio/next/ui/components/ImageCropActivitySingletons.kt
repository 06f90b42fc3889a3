/*
 * Shares one lambda instance that calls ImageCropCloseIcon.invoke.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.Composable

object ImageCropActivitySingletons {
    val cropCloseIcon: @Composable () -> Unit = { ImageCropCloseIcon.invoke() }
}
