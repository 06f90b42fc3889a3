/*
 * Reports to the repository that the given popup was shown, keyed by its oid.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.AppPopupDto
import sg.weltevio.next.data.repository.AuthRepository

suspend fun reportAppPopupShown(repository: AuthRepository, popup: AppPopupDto) {
    repository.reportAppPopupEvent(popup.oid, "shown")
}
