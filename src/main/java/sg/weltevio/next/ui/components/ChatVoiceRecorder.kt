/*
 * Recording runs as one coroutine per take on the IO dispatcher. start() opens the microphone and
 * launches a loop that writes a blank 44-byte header, streams converted samples after it, and
 * fills in the real header in its finally block. stop() and cancelAsync() share the job, file and
 * startedAt fields: each clears them first and then cancels the loop. stop() waits for the loop to
 * finish, so the returned file is complete. cancelAsync() waits in the background and deletes the
 * file. amplitude is written by the loop thread and read by the UI.
 */
package sg.weltevio.next.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Records one voice message as 16 kHz mono 16-bit PCM into a WAV file in the cache folder.
 * [amplitude] follows the last buffer (0..1) for the recording overlay.
 */
class ChatVoiceRecorder(private val context: Context) {
    /**
     * SupervisorJob keeps a failed take from cancelling the scope, so later takes can still launch
     * here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var file: File? = null
    private var startedAt = 0L

    @Volatile
    var amplitude: Float = 0f
        private set

    /** Starts a new take; a take still running is cancelled first. Needs RECORD_AUDIO. */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Clearing job and file here means a new take never shares its fields with an old one
        // whose cleanup is still pending.
        cancelAsync()
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code for an unsupported configuration, so any
        // value of zero or below aborts the start.
        if (minBuffer <= 0) return false
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2)
        }.getOrNull() ?: return false
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        val target = File(context.cacheDir, "voice_${System.currentTimeMillis()}.wav")
        file = target
        startedAt = System.currentTimeMillis()
        // With ATOMIC start, the body runs even if it is cancelled right away, so the finally
        // block still releases the recorder and writes the header.
        job = scope.launch(start = CoroutineStart.ATOMIC) {
            RandomAccessFile(target, "rw").use { out ->
                out.setLength(0)
                // Reserves room for the header; its sizes are only known once recording ends.
                out.write(ByteArray(WAV_HEADER_SIZE))
                val buffer = ShortArray(minBuffer)
                val bytes = ByteArray(minBuffer * 2)
                var dataSize = 0
                record.startRecording()
                try {
                    while (isActive) {
                        val read = record.read(buffer, 0, buffer.size)
                        // Zero or negative reads (error codes) are skipped, so they add nothing to
                        // the file or the peak.
                        if (read <= 0) continue
                        var peak = 0
                        for (i in 0 until read) {
                            val sample = buffer[i].toInt()
                            peak = maxOf(peak, abs(sample))
                            // Little-endian split: sample -2 (0xFFFE) becomes 0xFE then 0xFF.
                            bytes[i * 2] = (sample and 0xff).toByte()
                            bytes[i * 2 + 1] = (sample shr 8 and 0xff).toByte()
                        }
                        // A peak of 16384 gives 0.5; abs(-32768) is 32768, which gives exactly
                        // 1.0.
                        amplitude = peak / 32768f
                        out.write(bytes, 0, read * 2)
                        dataSize += read * 2
                    }
                } finally {
                    record.stop()
                    record.release()
                    // Goes back to overwrite the blank header with one that carries the final data
                    // size.
                    out.seek(0)
                    out.write(wavHeader(dataSize))
                }
            }
        }
        return true
    }

    /** Ends the take and returns it, or null when nothing was recording. */
    suspend fun stop(): VoiceRecordingResult? {
        val running = job ?: return null
        val target = file ?: return null
        job = null
        file = null
        running.cancel()
        // join waits for the finally block, so the header is written before the file is returned.
        running.join()
        amplitude = 0f
        return VoiceRecordingResult(target, System.currentTimeMillis() - startedAt)
    }

    /** Drops the take without waiting for the recorder to stop; its file is deleted. */
    fun cancelAsync() {
        val running = job ?: return
        val target = file
        job = null
        file = null
        amplitude = 0f
        scope.launch {
            running.cancel()
            running.join()
            target?.delete()
        }
    }

    private fun wavHeader(dataSize: Int): ByteArray {
        val byteRate = SAMPLE_RATE * 2
        fun int(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
        fun short(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        // RIFF size is the file length minus 8, so 36 + dataSize. The fmt fields are PCM (1), 1
        // channel, 16000 Hz, 32000 bytes/s, block align 2 and 16 bits.
        return "RIFF".toByteArray() + int(36 + dataSize) + "WAVE".toByteArray() +
            "fmt ".toByteArray() + int(16) + short(1) + short(1) + int(SAMPLE_RATE) + int(byteRate) + short(2) + short(16) +
            "data".toByteArray() + int(dataSize)
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val WAV_HEADER_SIZE = 44
    }
}
