package sg.weltevio.next.data.repository

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.export.DiaryExporter
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.DiaryAudienceDto
import sg.weltevio.next.data.model.DiaryPreferencesRequest
import sg.weltevio.next.data.model.OwnDiaryPageRequest
import sg.weltevio.next.data.model.ReorderCollectionsRequest
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience

class DiaryRepository(
    private val appContext: Context,
    private val api: DiaryApi,
    private val userStore: UserStore,
) {
    private val homeCacheGson = Gson()

    private companion object

    suspend fun saveDefaultAudience(audience: DiaryAudience, expectedOwner: String? = null): Result<Unit> =
        try {
            val owner = userStore.userOid.first() ?: error("请先登录")
            // A null expectedOwner skips this check.
            if (expectedOwner != null && owner != expectedOwner) error("账号已切换，请重新设置")
            val dto = DiaryAudienceDto.from(audience)
            val token = "token ${userStore.getAuthToken().first() ?: error("请先登录")}"
            // Checked again after reading the token, so the token sent matches the owner whose key
            // is written below.
            if (userStore.userOid.first() != owner) error("账号已切换，请重新设置")
            val resp = api.saveDiaryPreferences(
                DiaryPreferencesRequest(dto),
                token,
            )
            // Re-read the owner after the request, so a switch during the call fails instead of
            // caching under the new user's key.
            if (userStore.userOid.first() != owner) error("账号已切换，请重试")
            if (resp.code != 0) error(resp.msg)
            if (resp.data.error != 0) error(resp.data.msg)
            // Cached per owner, and only after both response codes are zero, so a rejected save
            // keeps the old value.
            getHomeCachePrefs()
                .edit()
                .putString("default_audience_$owner", homeCacheGson.toJson(dto))
                .apply()
            Result.success(Unit)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }

    /**
     * 拉取当前用户的「未分组」日记，每页 30 条。
     */
    suspend fun listUnclassifiedDiaries(offset: Int): Result<List<Diary>> = try {
        val owner = userStore.userOid.first() ?: error("请先登录")
        val resp = api.listDiaryMePage(
            OwnDiaryPageRequest(offset, 30, true, false)
        )
        // A page fetched for one account is dropped if another account is now logged in.
        if (userStore.userOid.first() != owner) error("账号已切换，请重试")
        if (resp.code != 0) error(resp.msg)
        if (resp.data.error != 0) error(resp.data.msg)
        Result.success(resp.data.diaries.map { it.toDomain() })
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * 应用新的合集顺序。传入重排后的合集 oid 列表。
     */
    suspend fun reorderCollections(oids: List<String>): Result<Unit> = try {
        val resp = api.reorderCollections(ReorderCollectionsRequest(oids))
        if (resp.code != 0) error(resp.msg)
        if (resp.data.error != 0) error(resp.data.msg)
        Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    fun diaryExporter(): DiaryExporter = DiaryExporter(appContext, api, userStore)
}
