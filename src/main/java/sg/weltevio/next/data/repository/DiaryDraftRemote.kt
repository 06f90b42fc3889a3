/*
 * Defines the cloud operations for an owner's diary drafts. validateSave accepts any snapshot by
 * default, and preparePublish returns the snapshot unchanged by default, so implementers need only
 * supply list, save, delete and publish.
 */
package sg.weltevio.next.data.repository

import java.io.IOException
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.CloudDiaryDraftPage
import sg.weltevio.next.domain.model.Diary

interface DiaryDraftRemote {
    fun validateSave(snapshot: LocalDiaryDraft) = Unit

    suspend fun list(ownerId: String): Result<CloudDiaryDraftPage>
    suspend fun save(ownerId: String, snapshot: LocalDiaryDraft): Result<CloudDiaryDraft>
    suspend fun delete(ownerId: String, cloudOid: String): Result<Unit>

    @Throws(IOException::class)
    suspend fun preparePublish(ownerId: String, snapshot: LocalDiaryDraft): Result<LocalDiaryDraft> {
        return Result.success(snapshot)
    }

    suspend fun publish(ownerId: String, snapshot: LocalDiaryDraft): Result<Diary>
}
