/*
 * Calls loadPage for each new trigger whose footer is visible and loadable.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun Flow<OwnDiaryPageTrigger>.collectOwnDiaryPageRequests(loadPage: suspend () -> Unit) {
    // An equal repeated trigger never loads again.
    distinctUntilChanged()
        .collect { trigger ->
            if (trigger.footerVisible && trigger.canLoad) loadPage()
        }
}
