/*
 * Exposes the shared back-arrow icon as the WebView screen's first slot.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable

internal object WebViewActivityLambdas {

    internal val lambda1: @Composable (() -> Unit) = backIcon
}
