/*
 * Runs whichever next-page loader the State holds when invoked, not when constructed.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.State

internal class LoadNextPage(
    private val currentLoadNextOwnDiaryPage: State<suspend () -> Unit>,
) {
    suspend operator fun invoke() {
        val load = currentLoadNextOwnDiaryPage.value
        load()
    }
}
