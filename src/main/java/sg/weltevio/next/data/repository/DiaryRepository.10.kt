package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.RemoveDiariesFromCollectionRequest
import sg.weltevio.next.data.model.SaveCloudDiaryDraftRequest
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.CloudDiaryDraftPage
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.GenderFilter

/**
 * 数据层统一入口，负责合并本地缓存与远端接口。
 * - 写操作成功后同步更新本地缓存。
 * - 对外返回领域模型，隔离网络与持久化模型变更。
 */
class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao,
    private val userStore: UserStore,
    private val diaryMemoryCache: MutableStateFlow<List<Diary>>,
) {
    private companion object

    /** 从合集中移除日记，并清除本地仍指向该合集的日记归属。 */
    suspend fun removeDiariesFromCollection(
        collectionOid: String,
        diaryOids: List<String>,
    ): Result<DiaryCollection> = try {
        val response = api.removeDiariesFromCollection(
            RemoveDiariesFromCollectionRequest(
                collectionOid = collectionOid,
                diaryOids = diaryOids,
            ),
        )
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else {
            val data = response.data
            val collection = data.collection
            // Failure can come from the outer code or the inner error field. A success with no
            // collection also counts as failure, so nothing local changes.
            if (data.error != 0 || collection == null) {
                Result.failure(Exception(data.msg))
            } else {
                diaryOids.forEach { diaryOid ->
                    val localDiary = diaryDao.getDiaryByOid(diaryOid)
                        ?: diaryMemoryCache.value.firstOrNull { it.oid == diaryOid }
                    // Only diaries still pointing at this collection are cleared, so one already
                    // moved to another collection keeps it. If neither the DAO nor the memory
                    // cache has the diary, it is skipped.
                    if (localDiary?.collectionOid == collectionOid) {
                        updateLocalDiaryCollection(diaryOid = diaryOid, collectionOid = null, collectionTitle = null)
                    }
                }
                // This runs after the per-diary updates, so membership is reloaded from the
                // updated local state.
                invalidateCollectionMembershipCache()
                Result.success(collection.toDomain())
            }
        }
    } catch (error: Exception) {
        // Coroutine cancellation is also an Exception, so it goes through rethrowIfCancellation
        // before anything else is wrapped as a failure.
        rethrowIfCancellation(error)
        Result.failure(error)
    }

    /** 生成草稿所属账号的授权值；未指定账号时返回 null。 */
    private suspend fun draftAccountAuthorization(expectedOwnerOid: String?): String? {
        // No expected owner means no authorization value is passed to the API.
        if (expectedOwnerOid == null) return null
        // With no token for this owner, error() throws before any request is sent, and the
        // caller's catch returns it as a failure.
        val token = userStore.authTokenForOwner(expectedOwnerOid)
            ?: error("账号已切换或登录已失效，草稿仍保存在本机")
        return "token $token"
    }

    suspend fun listCloudDrafts(expectedOwnerOid: String? = null): Result<CloudDiaryDraftPage> = try {
        val response = api.listCloudDrafts(
            authorization = draftAccountAuthorization(expectedOwnerOid),
        )
        if (response.code != 0) Result.failure(Exception(response.msg)) else {
            val data = response.data
            if (data.error != 0) Result.failure(Exception(data.msg)) else Result.success(
                CloudDiaryDraftPage(
                    drafts = data.drafts.map { it.toDomain() },
                    count = data.count,
                    limit = data.limit,
                    canSync = data.canSync,
                ),
            )
        }
    } catch (error: Exception) {
        rethrowIfCancellation(error)
        Result.failure(error)
    }

    suspend fun saveCloudDraft(
        draftOid: String,
        clientId: String,
        content: String,
        images: List<DiaryImage>,
        audience: DiaryAudience,
        genderFilter: GenderFilter,
        expectedRevision: Int?,
        expectedOwnerOid: String? = null,
    ): Result<CloudDiaryDraft> = try {
        val response = api.saveCloudDraft(
            request = SaveCloudDiaryDraftRequest(
                draftOid = draftOid,
                clientId = clientId,
                content = content,
                imgs = images.map { it.oid }.takeIf { it.isNotEmpty() },
                allowEcho = audience.allowEcho,
                allowPull = audience.allowPull,
                visibleOnProfile = audience.visibleOnProfile,
                visibleToFriends = audience.visibleToFriends,
                visibleToStrangers = audience.visibleToStrangers,
                genderFilter = genderFilter.apiValue,
                expectedRevision = expectedRevision,
            ),
            authorization = draftAccountAuthorization(expectedOwnerOid),
        )
        if (response.code != 0) Result.failure(Exception(response.msg)) else {
            val data = response.data
            val draft = data.draft
            if (data.error != 0 || draft == null) Result.failure(Exception(data.msg)) else Result.success(draft.toDomain())
        }
    } catch (error: Exception) {
        rethrowIfCancellation(error)
        Result.failure(error)
    }

}
