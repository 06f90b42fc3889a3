/*
 * Watches the signed-in user and remembers the first non-null account oid seen by the page.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import sg.weltevio.next.domain.model.User

internal class ProScreenUserCollector(
    private val onNavigateBack: () -> Unit,
    private val pageAccountOid: MutableState<String?>,
    private val showFreeProExitOffer: MutableState<Boolean>
) : FlowCollector<User?> {
    override suspend fun emit(value: User?) {
        val currentUserOid = value?.oid
        when {
            // If a different user, or no user, appears after an oid was remembered, the page hides
            // the exit offer and navigates back.
            pageAccountOid.value != null && pageAccountOid.value != currentUserOid -> {
                showFreeProExitOffer.value = false
                onNavigateBack()
            }
            currentUserOid != null -> pageAccountOid.value = currentUserOid
        }
    }
}
