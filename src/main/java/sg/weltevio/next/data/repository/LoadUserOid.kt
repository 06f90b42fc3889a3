/*
 * Reads the current user oid once from the store's flow.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.first

internal suspend fun loadUserOid(repository: DiaryRepository): String? =
    repository.userStore.userOid.first()
