/*
 * Each test runs the uploader in the runTest scope with a transport lambda that records what is
 * sent, so virtual time drives timers and backoff. The tests cover queue bounds and batching, the
 * periodic flush tied to a visible screen, and the retry and drop rules.
 */
package sg.weltevio.next.pull

import android.app.Application
import java.io.IOException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.PullEventsBatchResponse

// Under Robolectric like the other tests: coroutines-test reads android.os.Build when android-all
// is on the class path, which outside the sandbox breaks that class for the later tests.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PullSignalUploaderTest {

    /**
     * Success reply with error 0.
     */
    private fun ok() = ApiResponse(0, "ok", PullEventsBatchResponse(error = 0, msg = ""))

    /**
     * An action event, of the expand type unless told otherwise.
     */
    private fun event(oid: String, type: String = PullSignalEvent.TYPE_EXPAND) =
        PullSignalEvent.action(type, oid)

    @Test
    fun sendsInBatchesOf200_keepsTheNewest500_andReportsAnImpressionOnce() = runTest {
        val batches = mutableListOf<List<String>>()
        val uploader = PullSignalUploader(this, transport = { request ->
            batches += request.events.map { it.itemOid }
            ok()
        })

        // 510 events plus one impression make 511. Keeping the newest 500 drops m0 to m10, so m11
        // is sent first. The duplicate impression adds nothing, and 500 splits into batches of
        // 200, 200 and 100.
        repeat(510) { uploader.enqueue(event("m$it")) }
        uploader.enqueue(event("seen", PullSignalEvent.TYPE_IMPRESSION))
        uploader.enqueue(event("seen", PullSignalEvent.TYPE_IMPRESSION))
        advanceUntilIdle()

        assertEquals(listOf(200, 200, 100), batches.map { it.size })
        val sent = batches.flatten()
        assertEquals("m11", sent.first())
        assertEquals(1, sent.count { it == "seen" })
        assertEquals(0, uploader.queuedCount)
    }

    @Test
    fun flushesEvery10sOnlyWhileAPullScreenIsShown() = runTest {
        val sent = mutableListOf<String>()
        val uploader = PullSignalUploader(this, transport = { request ->
            sent += request.events.map { it.itemOid }
            ok()
        })

        uploader.onScreenEnter()
        uploader.enqueue(event("a"))
        // Just before the 10 s tick nothing is sent; two more milliseconds pass it.
        advanceTimeBy(9_999)
        assertEquals(emptyList<String>(), sent)
        advanceTimeBy(2)
        assertEquals(listOf("a"), sent)

        uploader.onScreenLeave()
        // Runs the work due now, so leaving the screen takes effect before the next enqueue.
        runCurrent()
        uploader.enqueue(event("b"))
        // With no screen shown, a full minute flushes nothing, and the event stays queued.
        advanceTimeBy(60_000)
        assertEquals(listOf("a"), sent)
        assertEquals(1, uploader.queuedCount)
    }

    @Test
    fun retriesOnceAfterBackoff_andDropsAnEventAfterItsThirdFailedSend() = runTest {
        val sendTimes = mutableListOf<Long>()
        // 1 makes only the first call throw; failing-- compares the old value.
        var failing = 1
        val uploader = PullSignalUploader(this, transport = {
            sendTimes += currentTime
            if (failing-- > 0) throw IOException("offline")
            ok()
        })

        uploader.enqueue(event("a"))
        uploader.flush()
        advanceUntilIdle()
        // The retry happens exactly one backoff after the first send.
        assertEquals(listOf(0L, PullSignalUploader.DEFAULT_RETRY_BACKOFF_MS), sendTimes)
        assertEquals(0, uploader.queuedCount)

        sendTimes.clear()
        // From here every send fails.
        failing = Int.MAX_VALUE
        uploader.enqueue(event("b"))
        uploader.flush()
        advanceUntilIdle()
        // First send and its retry fail: the event stays for the next trigger.
        assertEquals(2, sendTimes.size)
        assertEquals(1, uploader.queuedCount)
        uploader.flush()
        advanceUntilIdle()
        // The later flush makes a single send with no retry, and after this third failure the
        // event is dropped.
        assertEquals(3, sendTimes.size)
        assertEquals(0, uploader.queuedCount)
    }
}
