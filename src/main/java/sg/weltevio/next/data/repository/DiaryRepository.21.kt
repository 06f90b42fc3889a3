package sg.weltevio.next.data.repository

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import sg.weltevio.next.ads.resolveBannerWidthDp
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.AdEventRequest
import sg.weltevio.next.data.model.PullDiaryOwnerDto
import sg.weltevio.next.domain.model.Moment

class DiaryRepository(
        private val appContext: Context,
        private val api: DiaryApi,
        private val userStore: UserStore,
) {

    suspend fun pullRead(itemOid: String): Result<Unit> {
        return try {
            val response = api.pullRead(mapOf("item_oid" to itemOid))
            if (response.code == 0 && response.data.error == 0) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.data.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun pullLike(itemOid: String): Result<PullDiaryOwnerDto> {
        return try {
            val response = api.pullLike(mapOf("item_oid" to itemOid))
            // A non-zero top-level code is reported with the top-level msg. A data-level error is
            // reported with data.msg.
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else if (response.data.error != 0) {
                Result.failure(Exception(response.data.msg))
            } else {
                // The moment is removed locally only after both the top-level code and the data
                // error report success. A failed or thrown call leaves it in place.
                deleteMomentLocally(itemOid)
                Result.success(response.data.diaryOwner)
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun reportAdEvent(
            requestId: String,
            event: String,
            failureCode: String? = null,
            failureMessage: String? = null,
            payload: Map<String, Any?> = emptyMap(),
    ): Result<Unit> {
        return try {
            val response =
                    api.reportAdEvent(
                            AdEventRequest(
                                    requestId = requestId,
                                    event = event,
                                    failureCode = failureCode,
                                    failureMessage = failureMessage,
                                    payload = payload
                            )
                    )
            if (response.code == 0 && response.data.error == 0) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.data.msg))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    suspend fun preloadMomentFeedAdsSequential(
            moments: List<Moment>,
            priority: Int = 100,
            intervalMs: Long = 400L,
    ) {
        for (m in moments) {
            preloadMomentFeedAds(listOf(m), priority)
            // The delay also runs after the last moment, so the call returns one interval after
            // the final preload.
            if (intervalMs > 0) delay(intervalMs)
        }
    }

    suspend fun preloadMomentFeedAds(moments: List<Moment>, priority: Int = 0) {
        val ads =
                moments
                        .filter {
                            val ad = it.ad ?: return@filter false
                            ad.shouldShow &&
                                    !ad.codeId.isNullOrBlank() &&
                                    !ad.requestId.isNullOrBlank()
                        }
                        .distinctBy { it.ad?.requestId }
        if (ads.isEmpty()) return

        // Pro users get no feed ads.
        val cached = userStore.cachedUser
        // The cached user is checked first. The user flow is awaited for its first value only when
        // the cached user is missing or not pro.
        val isPro = cached?.isPro == true || userStore.user.first()?.isPro == true
        if (isPro) return

        // Density is floored at 1, so screenW in dp never exceeds the pixel width. For example,
        // 1080 px at 2.75 gives about 392.7 dp, and the native width becomes about 356.7 dp, never
        // below 200.
        val density = appContext.resources.displayMetrics.density.coerceAtLeast(1f)
        val screenW = appContext.resources.displayMetrics.widthPixels / density
        val widthDp = (screenW - 36f).coerceAtLeast(200f)
        val bannerWidthDp = resolveBannerWidthDp(screenW)

        // FeedAdManager.preload runs on the main dispatcher, without re-dispatching when already
        // there.
        withContext(Dispatchers.Main.immediate) {
            FeedAdManager.preload(
                    appContext = appContext,
                    moments = ads,
                    priority = priority,
                    bannerWidthDp = bannerWidthDp,
                    nativeWidthDp = widthDp,
            )
        }
    }

}
