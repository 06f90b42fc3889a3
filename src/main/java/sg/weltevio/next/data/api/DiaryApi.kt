/*
 * Declares the diary-side HTTP calls as a Retrofit service interface: feeds and reactions, writing
 * and listing diaries, preferences, trash, export, cloud drafts, collections, event reporting,
 * moments and album images. Every method is a suspend POST or GET whose path has no leading slash,
 * so Retrofit resolves it against the configured base URL. Every result is wrapped in ApiResponse,
 * with the payload type declared per method. Loose inputs travel as maps that the converter
 * serializes, and structured inputs use request models. A few calls also take an optional
 * Authorization header for that one request.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

import sg.weltevio.next.data.model.AdEventRequest
import sg.weltevio.next.data.model.AdEventResponse
import sg.weltevio.next.data.model.AddDiariesToCollectionRequest
import sg.weltevio.next.data.model.AddDiariesToCollectionResponse
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.BasicResponse
import sg.weltevio.next.data.model.ChangeDiaryStateRequestV2
import sg.weltevio.next.data.model.CloudDiaryDraftListResponse
import sg.weltevio.next.data.model.CreateDiaryRequest
import sg.weltevio.next.data.model.CreateDiaryRequestV2
import sg.weltevio.next.data.model.CreateDiaryResponse
import sg.weltevio.next.data.model.DeleteCloudDiaryDraftRequest
import sg.weltevio.next.data.model.DiaryCalendarResponse
import sg.weltevio.next.data.model.DiaryCollectionDetailResponse
import sg.weltevio.next.data.model.DiaryCollectionListResponse
import sg.weltevio.next.data.model.DiaryExportRequest
import sg.weltevio.next.data.model.DiaryExportResponse
import sg.weltevio.next.data.model.DiaryInfoResponse
import sg.weltevio.next.data.model.DiaryPreferencesRequest
import sg.weltevio.next.data.model.DiaryPreferencesResponse
import sg.weltevio.next.data.model.DiaryTrashAccessRequest
import sg.weltevio.next.data.model.DiaryTrashListResponse
import sg.weltevio.next.data.model.DiaryTrashRestoreRequest
import sg.weltevio.next.data.model.DiaryTrashRestoreResponse
import sg.weltevio.next.data.model.DiaryTrashSummaryResponse
import sg.weltevio.next.data.model.DiaryTrashUnlockRequest
import sg.weltevio.next.data.model.DiaryTrashUnlockResponse
import sg.weltevio.next.data.model.EditDiaryRequest
import sg.weltevio.next.data.model.ListAlbumImagesResponse
import sg.weltevio.next.data.model.ListDiaryResponse
import sg.weltevio.next.data.model.MomentReadRequest
import sg.weltevio.next.data.model.MomentReadResponse
import sg.weltevio.next.data.model.MomentRefillRequest
import sg.weltevio.next.data.model.MomentRefillResponse
import sg.weltevio.next.data.model.MomentRefillStatusRequest
import sg.weltevio.next.data.model.OwnDiaryPageRequest
import sg.weltevio.next.data.model.ProductActionResponse
import sg.weltevio.next.data.model.PullEventsBatchRequest
import sg.weltevio.next.data.model.PullEventsBatchResponse
import sg.weltevio.next.data.model.PullLikeResponse
import sg.weltevio.next.data.model.PullReadResponse
import sg.weltevio.next.data.model.PullResponse
import sg.weltevio.next.data.model.RemoveDiariesFromCollectionRequest
import sg.weltevio.next.data.model.RemoveDiariesFromCollectionResponse
import sg.weltevio.next.data.model.ReorderCollectionsRequest
import sg.weltevio.next.data.model.SaveCloudDiaryDraftRequest
import sg.weltevio.next.data.model.SaveCloudDiaryDraftResponse
import sg.weltevio.next.data.model.SaveDiaryCollectionRequest
import sg.weltevio.next.data.model.SaveDiaryCollectionResponse
import sg.weltevio.next.data.model.SetDiaryCollectionsRequest
import sg.weltevio.next.domain.model.LitHistoryData
import sg.weltevio.next.domain.model.MomentsData
import sg.weltevio.next.domain.model.MomentsV2Data

/**
 * Retrofit builds the implementation at runtime. Each call suspends until the body is decoded, and
 * a non-2xx status or a network failure is thrown from the call rather than returned.
 */
interface DiaryApi {
    /**
     * The three pull calls share one body shape, a map of string fields, and differ only in path
     * and decoded payload type.
     */
    @POST("api/v1/pull/")
    suspend fun pull(@Body request: Map<String, String>): ApiResponse<PullResponse>

    @POST("api/v1/pull/like/")
    suspend fun pullLike(@Body request: Map<String, String>): ApiResponse<PullLikeResponse>

    @POST("api/v1/pull/read/")
    suspend fun pullRead(@Body request: Map<String, String>): ApiResponse<PullReadResponse>

    @POST("api/v1/lit/history/")
    suspend fun listLitHistory(@Body request: Map<String, @JvmSuppressWildcards Any>): ApiResponse<LitHistoryData>

    @POST("api/v1/lit/history/delete/")
    suspend fun deleteLitHistory(@Body request: Map<String, String>): ApiResponse<BasicResponse>

    @POST("api/v1/diary/create/")
    suspend fun createDiary(@Body request: CreateDiaryRequest): ApiResponse<CreateDiaryResponse>

    /**
     * The api/v2 create path takes its own request model and an optional Authorization header.
     * When the argument is null, Retrofit omits that header, so callers who leave the default send
     * none from this parameter.
     */
    @POST("api/v2/diary/create/")
    suspend fun createDiaryV2(
        @Body request: CreateDiaryRequestV2,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<CreateDiaryResponse>

    /**
     * Edits decode into the same CreateDiaryResponse type as creation, so one result handler can
     * serve both.
     */
    @POST("api/v1/diary/edit/")
    suspend fun editDiary(@Body request: EditDiaryRequest): ApiResponse<CreateDiaryResponse>

    @POST("api/v1/diary/info/")
    suspend fun diaryInfo(@Body request: Map<String, String>): ApiResponse<DiaryInfoResponse>

    @POST("api/v1/diary/list/")
    suspend fun listDiary(@Body request: Map<String, @JvmSuppressWildcards Any>): ApiResponse<ListDiaryResponse>

    @POST("api/v1/diary/calendar/")
    suspend fun diaryCalendar(@Body request: Map<String, @JvmSuppressWildcards Any>): ApiResponse<DiaryCalendarResponse>

    /**
     * listDiaryMePage below posts to the same endpoint, this one with an integer-valued map and
     * that one with the OwnDiaryPageRequest model. Both decode to ListDiaryResponse, so callers
     * can switch body shapes without changing result handling.
     */
    @POST("api/v1/me/diary/list/")
    suspend fun listDiaryMe(@Body request: Map<String, @JvmSuppressWildcards Int>): ApiResponse<ListDiaryResponse>

    @POST("api/v1/me/diary/list/")
    suspend fun listDiaryMePage(@Body request: OwnDiaryPageRequest): ApiResponse<ListDiaryResponse>

    @POST("api/v1/me/diary/search/")
    suspend fun searchDiaryMe(@Body request: Map<String, @JvmSuppressWildcards Any>): ApiResponse<ListDiaryResponse>

    /**
     * change_state, pin, unpin and delete decode into ApiResponse<Any>, so callers get no typed
     * payload from these calls.
     */
    @POST("api/v1/diary/change_state/")
    suspend fun changeDiaryState(@Body request: Map<String, String>): ApiResponse<Any>

    @POST("api/v2/diary/change_state/")
    suspend fun changeDiaryStateV2(@Body request: ChangeDiaryStateRequestV2): ApiResponse<Any>

    @POST("api/v1/diary/pin/")
    suspend fun pinDiary(@Body request: Map<String, String>): ApiResponse<Any>

    @POST("api/v1/diary/unpin/")
    suspend fun unpinDiary(@Body request: Map<String, String>): ApiResponse<Any>

    @POST("api/v1/diary/delete/")
    suspend fun deleteDiary(@Body request: Map<String, String>): ApiResponse<Any>

    /**
     * Preferences are read with a bodyless GET and saved with a POST to the same path. Both decode
     * to DiaryPreferencesResponse.
     */
    @GET("api/v1/diary/preferences/")
    suspend fun getDiaryPreferences(): ApiResponse<DiaryPreferencesResponse>

    /**
     * A null accountAuthorization means Retrofit sends no Authorization header from this
     * parameter.
     */
    @POST("api/v1/diary/preferences/")
    suspend fun saveDiaryPreferences(
        @Body request: DiaryPreferencesRequest,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<DiaryPreferencesResponse>

    /**
     * The empty-map default lets callers omit the argument. The request still carries a body,
     * serialized from that empty map.
     */
    @POST("api/v1/diary/trash/summary/")
    suspend fun diaryTrashSummary(@Body request: Map<String, String> = emptyMap()): ApiResponse<DiaryTrashSummaryResponse>

    /**
     * Unlock, list and restore each use their own request and response models rather than string
     * maps.
     */
    @POST("api/v1/diary/trash/unlock/")
    suspend fun unlockDiaryTrash(@Body request: DiaryTrashUnlockRequest): ApiResponse<DiaryTrashUnlockResponse>

    @POST("api/v1/diary/trash/list/")
    suspend fun listDiaryTrash(@Body request: DiaryTrashAccessRequest): ApiResponse<DiaryTrashListResponse>

    @POST("api/v1/diary/trash/restore/")
    suspend fun restoreDiaryFromTrash(@Body request: DiaryTrashRestoreRequest): ApiResponse<DiaryTrashRestoreResponse>

    /**
     * Export takes the same optional Authorization header, which Retrofit omits when it is null.
     */
    @POST("api/v1/diary/export/")
    suspend fun exportDiaries(
        @Body request: DiaryExportRequest,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<DiaryExportResponse>

    /**
     * All three cloud-draft calls accept the optional Authorization header. Delete decodes into
     * CloudDiaryDraftListResponse, the same type this list call returns.
     */
    @POST("api/v1/diary/cloud-drafts/list/")
    suspend fun listCloudDrafts(
        @Body request: Map<String, String> = emptyMap(),
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<CloudDiaryDraftListResponse>

    @POST("api/v1/diary/cloud-drafts/save/")
    suspend fun saveCloudDraft(
        @Body request: SaveCloudDiaryDraftRequest,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<SaveCloudDiaryDraftResponse>

    @POST("api/v1/diary/cloud-drafts/delete/")
    suspend fun deleteCloudDraft(
        @Body request: DeleteCloudDiaryDraftRequest,
        @Header("Authorization") accountAuthorization: String? = null
    ): ApiResponse<CloudDiaryDraftListResponse>

    @POST("api/v1/diary/collections/list/")
    suspend fun listDiaryCollections(@Body request: Map<String, String> = emptyMap()): ApiResponse<DiaryCollectionListResponse>

    @POST("api/v1/diary/collections/save/")
    suspend fun saveDiaryCollection(@Body request: SaveDiaryCollectionRequest): ApiResponse<SaveDiaryCollectionResponse>

    /**
     * Delete and set-diary decode to DiaryCollectionListResponse, the type that listing returns.
     * Reorder decodes to the generic ProductActionResponse.
     */
    @POST("api/v1/diary/collections/delete/")
    suspend fun deleteDiaryCollection(@Body request: Map<String, String>): ApiResponse<DiaryCollectionListResponse>

    @POST("api/v1/diary/collections/reorder/")
    suspend fun reorderCollections(@Body request: ReorderCollectionsRequest): ApiResponse<ProductActionResponse>

    @POST("api/v1/diary/collections/detail/")
    suspend fun diaryCollectionDetail(@Body request: Map<String, String>): ApiResponse<DiaryCollectionDetailResponse>

    /**
     * Adding and removing diaries use dedicated request and response models rather than string
     * maps.
     */
    @POST("api/v1/diary/collections/add-diaries/")
    suspend fun addDiariesToCollection(@Body request: AddDiariesToCollectionRequest): ApiResponse<AddDiariesToCollectionResponse>

    @POST("api/v1/diary/collections/remove-diaries/")
    suspend fun removeDiariesFromCollection(@Body request: RemoveDiariesFromCollectionRequest): ApiResponse<RemoveDiariesFromCollectionResponse>

    @POST("api/v1/diary/collections/set-diary/")
    suspend fun setDiaryCollections(@Body request: SetDiaryCollectionsRequest): ApiResponse<DiaryCollectionListResponse>

    @POST("api/v1/pull/events/")
    suspend fun reportPullEvents(@Body request: PullEventsBatchRequest): ApiResponse<PullEventsBatchResponse>

    @POST("api/v1/ads/event/")
    suspend fun reportAdEvent(@Body request: AdEventRequest): ApiResponse<AdEventResponse>

    /**
     * Both moments lists decode straight into domain-layer types, as listLitHistory does, instead
     * of the data-layer models used elsewhere here.
     */
    @POST("api/v1/moments/")
    suspend fun listMoments(@Body request: Map<String, @JvmSuppressWildcards Any>): ApiResponse<MomentsData>

    @POST("api/v2/moments/")
    suspend fun listMomentsV2(@Body request: Map<String, @JvmSuppressWildcards Any>): ApiResponse<MomentsV2Data>

    @POST("api/v1/moment/read/")
    suspend fun momentRead(@Body request: MomentReadRequest): ApiResponse<MomentReadResponse>

    /**
     * Refill and refill status decode into the same MomentRefillResponse, so one code path can
     * read both.
     */
    @POST("api/v1/moment/refill/")
    suspend fun refillMoments(@Body request: MomentRefillRequest): ApiResponse<MomentRefillResponse>

    @POST("api/v1/moment/refill/status/")
    suspend fun refillMomentsStatus(@Body request: MomentRefillStatusRequest): ApiResponse<MomentRefillResponse>

    @POST("api/v1/moments/read-all/")
    suspend fun readAllMoments(@Body request: Map<String, String> = emptyMap()): ApiResponse<ProductActionResponse>

    /**
     * The body is an integer-valued map, the same shape that listDiaryMe sends.
     */
    @POST("api/v1/me/album/images/")
    suspend fun listAlbumImages(@Body request: Map<String, @JvmSuppressWildcards Int>): ApiResponse<ListAlbumImagesResponse>
}
