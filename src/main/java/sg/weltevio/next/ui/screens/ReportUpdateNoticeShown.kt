/*
 * Tells the repository that the update notice was shown for the version carried in the update
 * response.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.repository.AuthRepository

suspend fun reportUpdateNoticeShown(repository: AuthRepository, updateData: CheckUpdateResponse) {
    repository.reportUpdateNoticeShown(updateData.version)
}
