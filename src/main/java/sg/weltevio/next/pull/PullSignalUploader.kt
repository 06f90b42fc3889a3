/*
 * Batches pull-page signal events in a locked in-memory queue and sends them through the injected
 * transport. Flushes start from the queue threshold, a screen leave, backgrounding, a periodic job
 * that runs while screens are active, or direct calls. All flushes take turns on a mutex and drain
 * the queue in chunks. A generation counter lets clear invalidate a flush already in progress, and
 * per-event failure counts decide when an event is dropped.
 */
package sg.weltevio.next.pull

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.PullEventsBatchRequest
import sg.weltevio.next.data.model.PullEventsBatchResponse

/**
 * 拉取页前端行为信号的批量上报器：
 * 队列 + 冲刷（满 20 条 / 切后台 / 停留拉取页期间每 10s / 离开拉取页）+ 失败 3 次后丢弃、可重试退避、有界去重曝光。
 *
 * 外部依赖（网络 [transport]、日志 [onLog]）均注入。
 */
class PullSignalUploader(
    private val scope: CoroutineScope,
    private val transport: suspend (PullEventsBatchRequest) -> ApiResponse<PullEventsBatchResponse>,
    private val retryBackoffMs: Long = DEFAULT_RETRY_BACKOFF_MS,
    private val flushIntervalMs: Long = FLUSH_INTERVAL_MS,
    private val onLog: (String, Throwable?) -> Unit = { _, _ -> },
) {
    // Guards the queue, screen count, periodic job, generation bump and impression set; no
    // suspension ever happens while it is held.
    private val lock = Any()
    private val queue = ArrayDeque<Pending>()
    // Counts screens entered but not yet left, so the periodic job keeps running until the last
    // screen leaves.
    private var activeScreens = 0
    private var periodicJob: Job? = null

    // 冲刷世代号：clear() 自增；in-flight 的 flushInternal 记下开始时的世代号，
    // 若冲刷过程中世代号变化（= 发生过 clear），落定不再操作。
    @Volatile private var generation = 0
    private val impressedOids = LinkedHashSet<String>()
    private val flushMutex = Mutex()

    /** 锁内原子完成入队；队列达到阈值后触发冲刷。 */
    fun enqueue(event: PullSignalEvent) {
        val shouldFlush = synchronized(lock) {
            if (event.type == "impression") {
                // A repeated impression oid returns before queuing, so each oid is queued once
                // until it is evicted or clear runs.
                if (!impressedOids.add(event.itemOid)) return
                while (impressedOids.size > MAX_IMPRESSED_OIDS) {
                    // LinkedHashSet iterates in insertion order, so first() is the oldest oid and
                    // the 2001st distinct oid evicts the earliest one.
                    impressedOids.remove(impressedOids.first())
                }
            }
            queue.addLast(Pending(event))
            while (queue.size > MAX_QUEUE_SIZE) queue.removeFirst()
            // The flush is launched outside the lock; once 20 events are queued, every later
            // enqueue launches another flush until the queue drops below 20.
            queue.size >= FLUSH_THRESHOLD
        }
        if (shouldFlush) flush()
    }

    /** 状态机不变量：锁内原子更新 + 生命周期挂钩全部同步执行，绝无挂起点。 */
    fun onScreenEnter() {
        synchronized(lock) {
            activeScreens++
            if (periodicJob == null) {
                // Each tick runs flushInternal inside this coroutine; cancelling it in
                // onScreenLeave or clear ends the loop.
                periodicJob = scope.launch {
                    while (true) {
                        delay(flushIntervalMs)
                        flushInternal()
                    }
                }
            }
        }
    }

    /** 见 [onScreenEnter] 不变量。 */
    fun onScreenLeave() {
        synchronized(lock) {
            // The clamp keeps a leave without a matching enter from pushing the count below zero.
            activeScreens = (activeScreens - 1).coerceAtLeast(0)
            if (activeScreens == 0) {
                periodicJob?.cancel()
                periodicJob = null
            }
        }
        flush()
    }

    fun onAppBackground() {
        flush()
    }

    fun flush(): Job = scope.launch { flushInternal() }

    suspend fun flushAndWait() { flushInternal() }

    /** 丢弃队列与已上报集合，停止定时冲刷，并使 in-flight 的旧世代冲刷失效。 */
    fun clear() {
        synchronized(lock) {
            // Bumping the generation makes a flush already in progress return at its next check
            // without removing or counting events.
            generation++
            queue.clear()
            impressedOids.clear()
            periodicJob?.cancel()
            periodicJob = null
        }
    }

    val queuedCount: Int get() = synchronized(lock) { queue.size }

    private suspend fun flushInternal() {
        // The mutex makes overlapping callers wait, so the same head entries are never sent by two
        // flushes at once.
        flushMutex.withLock {
            while (true) {
                // 世代号与取出的批次在同一把 synchronized 下原子读取。
                val (startGeneration, batch) = synchronized(lock) {
                    // take copies up to 200 head entries without removing them; they stay queued
                    // until a success or a drop removes them.
                    generation to queue.take(MAX_BATCH_SIZE)
                }
                if (batch.isEmpty()) return

                val first = send(batch)
                if (generation != startGeneration) return
                if (first) {
                    // A success removes exactly these entries and loops to the next chunk until
                    // the queue is empty.
                    remove(batch)
                    continue
                }

                // Worked count: an entry that fails here goes to 1, fails the retry and goes to 2,
                // and stays queued; at the next flush its first failure makes 3 and it is dropped
                // without a retry.
                val retryable = markFailed(batch)
                if (retryable.isEmpty()) return
                delay(retryBackoffMs)
                if (generation != startGeneration) return
                val second = send(retryable)
                if (generation != startGeneration) return
                if (second) {
                    remove(retryable)
                    continue
                }

                markFailed(retryable)
                return
            }
        }
    }

    private suspend fun send(batch: List<Pending>): Boolean {
        val response = try {
            val request = PullEventsBatchRequest(batch.map { it.event.toDto() })
            transport(request)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled flush coroutine stops instead of counting a send failure.
            throw e
        } catch (e: Exception) {
            onLog("flush failed, will retry", e)
            return false
        }
        // Success needs both the envelope code and the payload error to be zero; anything else
        // counts as a failure, like an exception does.
        val ok = response.code == 0 && response.data.error == 0
        if (!ok) {
            onLog("server rejected pull events batch: code=${response.code} error=${response.data.error}", null)
        }
        return ok
    }

    private fun remove(batch: List<Pending>) {
        // Pending has identity equality, so only these exact entries are removed, even if an equal
        // event was queued again.
        synchronized(lock) { queue.removeAll(batch.toSet()) }
    }

    private fun markFailed(batch: List<Pending>): List<Pending> {
        synchronized(lock) {
            batch.forEach { it.failures++ }
            val dropped = batch.filter { it.failures >= MAX_FAILURES }
            if (dropped.isNotEmpty()) {
                queue.removeAll(dropped.toSet())
                onLog("dropped ${dropped.size} pull events after 3 failures", null)
            }
            return batch.filter { it.failures < MAX_FAILURES }
        }
    }

    // Pairs an event with a failure count that is changed only under the lock.
    private class Pending(val event: PullSignalEvent) {
        var failures = 0
    }

    companion object {
        const val MAX_QUEUE_SIZE = 500
        const val MAX_BATCH_SIZE = 200
        const val FLUSH_THRESHOLD = 20
        const val FLUSH_INTERVAL_MS = 10_000L
        const val MAX_FAILURES = 3
        // 可重试冲刷的退避间隔（毫秒）：失败 2 秒后重试一次。
        const val DEFAULT_RETRY_BACKOFF_MS = 2_000L
        // 曝光去重集合的上限，超出时淘汰最早加入的 oid。
        const val MAX_IMPRESSED_OIDS = 2_000
    }
}
