/*
 * Ends the loading state after a failed render and leaves the ad and view slots untouched.
 */
package sg.weltevio.next.ads

import androidx.compose.runtime.MutableState

internal fun markRenderFailed(isLoading: MutableState<Boolean>) {
    isLoading.value = false
}
