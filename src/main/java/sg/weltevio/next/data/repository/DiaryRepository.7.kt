package sg.weltevio.next.data.repository

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.model.CreateDiaryRequestV2
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.domain.model.MomentStatusItem

class DiaryRepository(
    private val api: DiaryApi
) {
    private companion object

    /**
     * SupervisorJob keeps one failed cache job from cancelling this scope. The scope is passed to
     * enqueuePublishedDiaryCache and is not tied to the caller.
     */
    private val repositoryScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    private val diaryMemoryCache = DiaryViewStore.diaryMemoryCache
    private val locallyDeletedDiaryOidsFlow = DiaryViewStore.locallyDeletedDiaryOidsFlow
    private val homeMomentStatusItemsFlow = MutableStateFlow<List<MomentStatusItem>>(emptyList())

    // List diary of a user
    suspend fun listDiary(
        userOid: String,
        offset: Int
    ): Result<List<Diary>>{
        return try {
            val response = api.listDiary(
                mapOf(
                    "target_user_oid" to userOid,
                    "offset" to offset,
                    "limit" to 20
                )
            )
            // A nonzero response.code fails on the envelope first; data.error is checked only when
            // code is 0.
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    val diaries = data.diaries
                        .map { it.toDomain() }
                        .filterNot { it.oid in locallyDeletedDiaryOidsFlow.value }
                    cacheDiariesForDetail(diaries)
                    Result.success(diaries)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // A catch of Exception also traps coroutine cancellation, so it goes to
            // rethrowIfCancellation before anything is wrapped as a failure.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun searchDiaryMe(
        keyword: String,
        offset: Int = 0,
        limit: Int = 20,
        unclassifiedOnly: Boolean = false
    ): Result<List<Diary>> {
        return try {
            val response = api.searchDiaryMe(
                mapOf(
                    "keyword" to keyword,
                    "offset" to offset,
                    "limit" to limit,
                    "unclassified_only" to unclassifiedOnly
                )
            )
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    val diaries = withCollectionFields(data.diaries.map { it.toDomain() })
                        .filterNot { it.oid in locallyDeletedDiaryOidsFlow.value }
                    cacheDiariesForDetail(diaries)
                    Result.success(diaries)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun createDiary(
        content: String,
        audience: DiaryAudience = DiaryAudience.allOpen(),
        imageOids: List<String> = emptyList(),
        genderFilter: GenderFilter = GenderFilter.NONE,
        draftOid: String? = null,
        draftRevision: Int? = null,
        draftClientId: String? = null,
        collectionOids: List<String> = emptyList(),
        expectedOwnerOid: String? = null
    ): Result<Diary> {
        return try {
            val authToken = draftAccountAuthorization(expectedOwnerOid)
            val response = api.createDiaryV2(
                CreateDiaryRequestV2(
                    content,
                    allowEcho = audience.allowEcho,
                    allowPull = audience.allowPull,
                    visibleOnProfile = audience.visibleOnProfile,
                    visibleToFriends = audience.visibleToFriends,
                    visibleToStrangers = audience.visibleToStrangers,
                    genderFilter = genderFilter.apiValue,
                    imageOids = imageOids.ifEmpty { null },
                    draftOid = draftOid,
                    draftRevision = draftRevision,
                    draftClientId = draftClientId,
                    collectionOids = collectionOids.ifEmpty { null }
                ),
                authToken
            )

            if (response.code == 0) {
                val data = response.data
                // A zero error with no diary is not a rejection. It becomes an IOException, which
                // tells the user to check the published list.
                if (data.error == 0 && data.diary != null) {
                    val responseDiary = data.diary.toDomain()
                    // Fill in the expected owner when the server returns a blank one
                    val diary = if (expectedOwnerOid != null && responseDiary.ownerOid.isBlank()) {
                        responseDiary.copy(ownerOid = expectedOwnerOid)
                    } else {
                        responseDiary
                    }
                    enqueuePublishedDiaryCache(
                        repositoryScope,
                        diary,
                        expectedOwnerOid,
                        { currentUserOid() },
                        { published -> writePublishedDiaryCacheAcrossFamily(published) },
                        { published ->
                            val currentDiaries = diaryMemoryCache.value
                                .filter { it.oid != published.oid }
                            // The published diary goes to the front, and any older entry with the
                            // same oid is removed so it is never listed twice.
                            diaryMemoryCache.value = listOf(published) + currentDiaries
                            // A status item is added only when echo is allowed; otherwise the home
                            // status list is left unchanged.
                            if (audience.allowEcho) {
                                homeMomentStatusItemsFlow.value =
                                    listOf(
                                        MomentStatusItem(
                                            published.oid,
                                            published.content.trim().take(20),
                                            published.createdAt.time / 1000,
                                            "reviewing",
                                            0,
                                            emptyList(),
                                            "系统正在寻找同频中"
                                        )
                                    ) + homeMomentStatusItemsFlow.value.filterNot {
                                        // An existing item for this diary is replaced rather than
                                        // duplicated.
                                        it.diaryOid == published.oid
                                    }
                            }
                        },
                        { failure ->
                            Log.w("DiaryRepository", "Published diary cache write failed", failure)
                        }
                    )
                    Result.success(diary)
                } else {
                    Result.failure(
                        if (data.error != 0) {
                            DiaryPublicationRejectedException(data.msg)
                        } else {
                            IOException("发布返回缺少动态信息，请先核对已发布列表。")
                        }
                    )
                }
            } else {
                Result.failure(DiaryPublicationRejectedException(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

}
