/*
 * Sets the system bar, navigation bar and light status bar overrides in ThemeStore back to null
 * when the Compose effect that uses it is disposed.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import sg.weltevio.next.data.local.ThemeStore

internal class ThemeOverrideDisposable : DisposableEffectResult {
    override fun dispose() {
        ThemeStore.systemBarColorOverride.value = null
        ThemeStore.navigationBarColorOverride.value = null
        ThemeStore.lightStatusBarsOverride.value = null
    }
}
