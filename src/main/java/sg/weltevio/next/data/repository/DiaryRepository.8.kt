package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.data.model.EditDiaryRequest
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCalendarMonth
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

class DiaryRepository(
    private val api: DiaryApi,
    private val diaryDao: DiaryDao
) {

    private companion object

    // In-memory diary cache
    private val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    /**
     * Edit a diary's content and optionally update its image attachments.
     */
    suspend fun editDiary(
        diaryOid: String,
        content: String,
        imageOids: List<String> = emptyList()
    ): Result<Diary> {
        return try {
            val response = api.editDiary(
                EditDiaryRequest(
                    diaryOid = diaryOid,
                    content = content,
                    imageOids = imageOids
                )
            )
            // Failure is checked at two levels: the envelope code first, then the payload's own
            // error field.
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            // A success without a diary is still treated as a failure, so callers never get an
            // empty Result.success.
            if (data.error != 0 || data.diary == null) {
                return Result.failure(Exception(data.msg))
            }

            val apiDiary = data.diary
            var domainDiary = apiDiary.toDomain()
            // Keep the known owner when the response leaves it blank
            val existingDiary = diaryDao.getDiaryByOid(diaryOid)
                ?: diaryMemoryCache.value.find { it.oid == diaryOid }
            // The stored copy is looked up in the database before the memory cache. A blank owner
            // in the response is filled from it.
            if (existingDiary != null) {
                domainDiary = domainDiary.copy(
                    ownerOid = domainDiary.ownerOid.ifBlank { existingDiary.ownerOid },
                    ownerName = domainDiary.ownerName.ifBlank { existingDiary.ownerName }
                )
            }
            // This only replaces an entry already in memory and never adds one. The database
            // insert below covers diaries that are not yet cached.
            diaryMemoryCache.value = diaryMemoryCache.value.map { diary ->
                if (diary.oid == diaryOid) domainDiary else diary
            }
            diaryDao.insertDiary(domainDiary)
            Result.success(domainDiary)
        } catch (e: Exception) {
            // Coroutine cancellation also arrives as an Exception here, so it goes to
            // rethrowIfCancellation before anything becomes a failure Result.
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * List diary collections, optionally for the given owner.
     */
    suspend fun listDiaryCollections(
        ownerOid: String? = null
    ): Result<DiaryCollectionPage> {
        return try {
            // With no owner, an empty body is sent without the owner_oid key.
            val body = ownerOid?.let { mapOf("owner_oid" to it) } ?: emptyMap()

            val response = api.listDiaryCollections(body)
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0) {
                return Result.failure(Exception(data.msg))
            }

            // A null list from the server becomes an empty page.
            val collections = (data.collections ?: emptyList()).map { it.toDomain() }
            Result.success(
                DiaryCollectionPage(
                    collections = collections,
                    totalCount = data.count,
                    maxFreeCount = data.limit,
                    isPro = data.isPro,
                    canCreate = data.canCreate,
                    canUseCustomCover = data.canUseCustomCover
                )
            )
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Fetch a diary collection's detail and cache its diaries.
     */
    suspend fun diaryCollectionDetail(collectionOid: String): Result<DiaryCollection> {
        return try {
            val response = api.diaryCollectionDetail(
                mapOf("collection_oid" to collectionOid)
            )
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0 || data.collection == null) {
                return Result.failure(Exception(data.msg))
            }

            val collection = data.collection.toDomain()
            cacheDiariesForDetail(collection.diaries)
            Result.success(collection)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Fetch one month of diary calendar state.
     */
    suspend fun diaryCalendar(
        year: Int,
        month: Int,
        selectedDay: Int? = null,
        timezone: String = java.util.TimeZone.getDefault().id
    ): Result<DiaryCalendarMonth> {
        return try {
            val body = mutableMapOf<String, Any>(
                "year" to year,
                "month" to month,
                "timezone" to timezone
            )
            val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(timezone))
            calendar.clear()
            // Calendar months are zero-based, so month 3 (March) is set as 2. The clear() above
            // makes this midnight on day 1 rather than the current time of day.
            calendar.set(year, month - 1, 1)
            // The offset is taken at the start of the month, so a daylight-saving change later in
            // that month is not reflected. For "Asia/Singapore" it is 28800000 ms / 60000 = 480.
            // An unknown ID resolves to GMT, giving 0.
            val timezoneOffsetMinutes =
                java.util.TimeZone.getTimeZone(timezone).getOffset(calendar.timeInMillis) / 60000
            body["timezone_offset_minutes"] = timezoneOffsetMinutes
            if (selectedDay != null) {
                body["day"] = selectedDay
            }

            val response = api.diaryCalendar(body)
            if (response.code != 0) {
                return Result.failure(Exception(response.msg))
            }

            val data = response.data
            if (data.error != 0) {
                return Result.failure(Exception(data.msg))
            }

            val domainCalendar = data.toDomain()
            cacheDiariesForDetail(domainCalendar.diaries)
            Result.success(domainCalendar)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

}
