package sg.weltevio.next.data.repository

import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import sg.weltevio.next.data.api.DiaryApi
import sg.weltevio.next.data.local.MomentDao
import sg.weltevio.next.data.model.MomentRefillRequest
import sg.weltevio.next.data.model.MomentRefillResponse
import sg.weltevio.next.data.model.MomentRefillStatusRequest
import sg.weltevio.next.domain.model.Moment

class DiaryRepository(private val api: DiaryApi, private val momentDao: MomentDao) {
    val allMoments: Flow<List<Moment>> = momentDao.getAllMoments()

    // Starts a moment refill, polls its status until it ends, and stores the new moments.
    private suspend fun performMomentRefill(diaryOid: String, clientRequestId: String): MomentRefillOutcome = coroutineScope {
        // With unlimited capacity, trySend never drops a notification while the channel is open.
        // Each buffered notification later causes one status fetch.
        val statusNotifications = Channel<Unit>(capacity = Channel.UNLIMITED)
        // This starts before the refill request, so changes emitted while the task is being
        // created are already queued.
        val changeCollector = launch {
            changes().collect { statusNotifications.trySend(Unit) }
        }
        try {
            val refillResponse = retryMomentRefillNetwork {
                api.refillMoments(MomentRefillRequest(diaryOid, clientRequestId))
            }
            if (refillResponse.code != 0) {
                throw IOException(refillResponse.msg)
            }
            var refill = validateRefillBusinessResponse(refillResponse.data)
            val packOid = refill.packOid
                ?: throw IOException("续杯任务创建成功，但缺少任务编号")

            refill = fetchMomentRefillStatus(packOid)

            // 未到终态时，收到通知或等待 15 秒后重新查询任务状态。
            while (!refill.isTerminal) {
                select<Unit> {
                    statusNotifications.onReceive {
                        refill = fetchMomentRefillStatus(packOid)
                    }
                    onTimeout(15_000) {
                        refill = fetchMomentRefillStatus(packOid)
                    }
                }
            }

            // Any status other than succeeded or empty is a failure. Its message prefers
            // errorMessage, then msg, then a default text.
            when (refill.status) {
                "succeeded" -> {
                    val moments = refill.moments.orEmpty().distinctBy { it.oid }
                    val existingOids = momentDao.getAllMoments().first()
                        .mapTo(mutableSetOf()) { it.oid }
                    // add returns false for an oid already stored, so only unseen moments are
                    // inserted. The outcome still carries every distinct moment.
                    val newMoments = moments.filter { existingOids.add(it.oid) }
                    if (newMoments.isNotEmpty()) {
                        momentDao.insertMoments(newMoments)
                        appendMomentsToHomeStatus(diaryOid, newMoments)
                    }
                    MomentRefillOutcome(
                        status = "succeeded",
                        moments = moments,
                        quota = refill.quota,
                    )
                }

                "empty" -> MomentRefillOutcome(
                    status = "empty",
                    moments = emptyList(),
                    quota = refill.quota,
                )

                else -> throw IOException(
                    refill.errorMessage?.takeIf { it.isNotBlank() }
                        ?: refill.msg.takeIf { it.isNotBlank() }
                        ?: "续杯失败，请稍后重试"
                )
            }
        } finally {
            // Cancelling is required. coroutineScope waits for its children, so a still-collecting
            // changeCollector would stop this function from returning.
            changeCollector.cancel()
            statusNotifications.close()
        }
    }

    private suspend fun fetchMomentRefillStatus(packOid: String): MomentRefillResponse {
        val response = retryMomentRefillNetwork {
            api.refillMomentsStatus(MomentRefillStatusRequest(packOid))
        }
        if (response.code != 0) throw IOException(response.msg)
        return validateRefillBusinessResponse(response.data)
    }
}
