/*
 * Closes the held channel when the Compose effect is disposed, so later sends fail and receiving
 * loops end.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

private class ChannelDisposable(
    private val pullUpdates: Channel<*>
) : DisposableEffectResult {
    override fun dispose() {
        pullUpdates.close()
    }
}
