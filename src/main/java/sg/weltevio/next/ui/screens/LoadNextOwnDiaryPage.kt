/*
 * Reads the latest suspend lambda from a State and invokes it immediately.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.State

private suspend fun loadNextOwnDiaryPage(currentLoadNextOwnDiaryPage: State<suspend () -> Unit>) {
    val loadNextOwnDiaryPage = currentLoadNextOwnDiaryPage.value
    loadNextOwnDiaryPage()
}
