/*
 * Reports to the repository that the user confirmed the given popup, keyed by its oid.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.AppPopupDto
import sg.weltevio.next.data.repository.AuthRepository

suspend fun reportAppPopupConfirmed(repository: AuthRepository, popup: AppPopupDto) {
    repository.reportAppPopupEvent(popup.oid, "confirmed")
}
