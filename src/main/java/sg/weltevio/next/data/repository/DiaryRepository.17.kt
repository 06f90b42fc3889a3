package sg.weltevio.next.data.repository

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.model.MomentRefillQuota
import sg.weltevio.next.data.model.MomentRefillResponse
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem

class DiaryRepository(
    private val momentDao: MomentDao,
) {
    private val homeMomentStatusItemsFlow = MutableStateFlow<List<MomentStatusItem>>(emptyList())

    // Up to three attempts on IOException, waiting 500 ms, then 1000 ms between them.
    private suspend fun <T> retryMomentRefillNetwork(block: suspend () -> T): T {
        var last: IOException? = null
        for (attempt in 0..2) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                last = e
                if (attempt < 2) {
                    // Waits 500 ms after the first failure and 1000 ms after the second; the third
                    // failure goes straight to the throw.
                    delay((500L * (attempt + 1)))
                }
            }
        }
        // Reaching here means all three attempts threw IOException, so last is set; the fallback
        // only satisfies the nullable type.
        throw last ?: IOException("网络连接失败")
    }

    private fun MomentRefillResponse.validateRefillBusinessResponse(): MomentRefillResponse {
        // Checked before the general non-zero case so a quota shortage surfaces as its own
        // exception carrying quota, not as an IOException.
        if (error == 3) {
            throw MomentRefillQuotaExceededException(
                quota,
                msg.ifBlank { "续杯额度不足" },
            )
        }
        if (error != 0) {
            throw IOException(msg.ifBlank { "续杯失败，请稍后重试" })
        }
        return this
    }

    private fun appendMomentsToHomeStatus(diaryOid: String, additions: List<Moment>) {
        val current = homeMomentStatusItemsFlow.value
        val nextStatus = current.map { statusItem ->
            if (statusItem.diaryOid != diaryOid) return@map statusItem
            val merged = mergeMomentsByOid(statusItem.moments, additions)
            statusItem.copy(
                status = "matched",
                momentCount = merged.size,
                moments = merged,
            )
        }
        // When no item has this diaryOid, the mapped list equals current, so nothing is emitted or
        // persisted.
        if (nextStatus != current) {
            homeMomentStatusItemsFlow.value = nextStatus
            persistHomeStatusItems(nextStatus)
        }
    }

    /**
     * 删除单条时刻时，需要同步更新：
     * 1) moments 表本身
     * 2) homeMomentStatusItemsFlow 缓存中的相关动态列表
     */
    suspend fun deleteMomentLocally(oid: String) {
        momentDao.deleteMomentByOid(oid)
        removeMomentsFromHomeStatusItems(setOf(oid))
    }

    private fun removeMomentsFromHomeStatusItems(removedMomentOids: Set<String>) {
        // An empty set cannot change any item, so mapping and persisting are skipped.
        if (removedMomentOids.isEmpty()) return
        val current = homeMomentStatusItemsFlow.value
        val nextStatus = current.map { statusItem ->
            val filtered = statusItem.moments.filterNot { removedMomentOids.contains(it.oid) }
            // Items that lose nothing keep their instance, so the equality check below skips the
            // write when no oid matched.
            if (filtered.size == statusItem.moments.size) {
                statusItem
            } else {
                statusItem.copy(moments = filtered)
            }
        }
        if (nextStatus != current) {
            homeMomentStatusItemsFlow.value = nextStatus
            persistHomeStatusItems(nextStatus)
        }
    }

    /**
     * 从首页状态中移除该 diary_oid 对应的条目。
     */
    fun removeHomeStatusItem(diaryOid: String) {
        val current = homeMomentStatusItemsFlow.value
        val next = current.filterNot { it.diaryOid == diaryOid }
        // Emits only when an entry was actually removed.
        if (next.size != current.size) {
            homeMomentStatusItemsFlow.value = next
        }
        // 无论是否命中缓存，都把移除结果落盘。
        persistHomeStatusItems(next)
    }

    /**
     * 清空本地该主人的时刻快照。
     */
    suspend fun deleteMomentsByOwnerOid(ownerOid: String) {
        momentDao.deleteMomentsByOwnerOid(ownerOid = ownerOid)
    }

    /**
     * 同步点赞/取消点赞状态到本地时刻快照。
     */
    suspend fun updateMomentLikeStatus(
        momentOid: String,
        liked: Boolean,
    ) {
        momentDao.updateLikeStatusByMomentOid(
            momentOid = momentOid,
            liked = liked,
        )
    }

}
