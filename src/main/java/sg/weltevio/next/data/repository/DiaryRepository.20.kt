package sg.weltevio.next.data.repository

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.DiaryInfoResponse
import sg.weltevio.next.data.model.PullResponse
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.domain.model.Moment

class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao,
    private val momentDao: MomentDao,
    private val userStore: UserStore,
) {
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    private companion object

    // ── Diary info ──────────────────────────────────────────

    suspend fun getDiaryInfo(diaryOid: String): Result<DiaryInfo> {
        return try {
            val resp = api.diaryInfo(mapOf("diary_oid" to diaryOid))
            if (resp.code != 0) return Result.failure(Exception(resp.msg))
            // A payload of another type throws here and ends as Result.failure.
            val data = resp.data as DiaryInfoResponse
            if (data.error != 0 || data.diary == null) {
                return Result.failure(Exception(data.msg))
            }
            // first() throws if the list comes back empty, which also ends as a failure.
            val diary = withCollectionFields(listOf(data.diary.toDomain())).first()
            cacheDiaryForDetail(diary)
            val likes = data.likes?.map { it.toDomain() } ?: emptyList()
            val comments = data.comments?.map { it.toDomain() } ?: emptyList()
            // Update in-memory cache with the fresh diary
            diaryMemoryCache.value = diaryMemoryCache.value.map { if (it.oid == diaryOid) diary else it }
            // Persist locally:
            // - Own diary: full upsert
            // - Other diary: merge into the existing row, only if one is stored
            val userOid = userStore.userOid.first().orEmpty()
            // The blank check matters because a missing user oid becomes "" and would otherwise
            // match a diary with a blank owner.
            val isOwnDiary = diary.ownerOid.isNotBlank() && diary.ownerOid == userOid
            if (isOwnDiary) {
                diaryDao.insertDiary(diary)
            } else {
                // Another user's diary is refreshed only if a row is already stored. It is never
                // inserted here, and null collection fields keep their stored values.
                val existingDiary = diaryDao.getDiaryByOid(diaryOid)
                if (existingDiary != null) {
                    diaryDao.insertDiary(
                        existingDiary.copy(
                            content = diary.content,
                            visibility = diary.visibility,
                            editedAt = diary.editedAt,
                            liked = diary.liked,
                            likeCount = diary.likeCount,
                            commentCount = diary.commentCount,
                            isPinned = diary.isPinned,
                            images = diary.images,
                            audience = diary.audience,
                            genderFilter = diary.genderFilter,
                            collectionOid = diary.collectionOid ?: existingDiary.collectionOid,
                            collectionTitle = diary.collectionTitle ?: existingDiary.collectionTitle
                        )
                    )
                }
            }
            // Moments linked to this diary get the fresh like status even when no diary row is
            // stored.
            momentDao.updateLikeStatusByDiaryOid(diaryOid, diary.liked)
            Result.success(DiaryInfo(diary = diary, likes = likes, comments = comments))
        } catch (e: Exception) {
            // catch (Exception) also catches coroutine CancellationException, so this runs before
            // the error is wrapped into a Result.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    // ── Pull (request new moments from server) ──────────────

    suspend fun pull(): Result<List<Moment>> {
        return try {
            val req = mapOf("client_request_id" to UUID.randomUUID().toString())
            val response = api.pull(req)
            if (response.code != 0) return Result.failure(Exception(response.msg))

            val data = response.data as PullResponse
            if (data.error != 0) {
                // Error 3 gets its own exception so callers can tell a used-up pull quota apart
                // from other failures. A blank server message falls back to the default text.
                if (data.error == 3) {
                    val quotaMessage = data.msg.ifBlank { "拉一拉次数已用完" }
                    return Result.failure(PullQuotaExceededException(quotaMessage))
                }
                return Result.failure(Exception(data.msg))
            }

            val moments = data.items.map { it.toMoment() }

            preloadMomentFeedAds(moments, priority = 2_000)

            // Save to local DB
            if (moments.isNotEmpty()) {
                momentDao.insertMoments(moments)
            }
            Result.success(moments)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Log.e("DiaryRepository", "pull request failed", e)
            Result.failure(e)
        }
    }

}
