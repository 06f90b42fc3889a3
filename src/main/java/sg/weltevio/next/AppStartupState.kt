/*
 * Holds a process-wide flag that starts false and that markReady turns true once.
 */
package sg.weltevio.next

import kotlinx.coroutines.flow.MutableStateFlow

object AppStartupState {
    val isContentReady: MutableStateFlow<Boolean> = MutableStateFlow(false)

    fun markReady() {
        if (!isContentReady.value) {
            isContentReady.value = true
        }
    }
}
