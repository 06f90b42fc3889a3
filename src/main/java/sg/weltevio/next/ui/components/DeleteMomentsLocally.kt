/*
 * Removes the given moments from local storage only, making one repository call per id.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.repository.DiaryRepository

internal suspend fun deleteMomentsLocally(
    momentOids: List<String>,
    repository: DiaryRepository,
) {
    // Deletions run in sequence, and an exception stops the remaining ones.
    momentOids.forEach { momentOid ->
        repository.deleteMomentLocally(momentOid)
    }
}
