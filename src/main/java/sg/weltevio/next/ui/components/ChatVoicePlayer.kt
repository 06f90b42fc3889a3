/*
 * Plays chat voice messages one at a time and exposes the playing and loading message ids as
 * Compose state. toggle stops any current playback, then gets a file from a local path, a per-id
 * cache or an HTTP download. A RIFF WAV with 16-bit PCM samples is fed to an AudioTrack by a
 * background thread; any other file goes to MediaPlayer. stop is the single teardown shared by
 * toggle, completion, errors and the worker thread. Toggling the id that is already loading or
 * playing stops it instead of restarting it.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import sg.weltevio.next.data.api.NetworkModule

object ChatVoicePlayer {
    private var mediaPlayer: MediaPlayer? = null
    @Volatile
    private var audioTrack: AudioTrack? = null
    @Volatile
    private var trackThread: Thread? = null
    /**
     * Set only once playback has actually started, and cleared by every stop.
     */
    var playingOid by mutableStateOf<String?>(null)
        private set
    /**
     * Set while the file is being resolved; toggle checks it afterwards to see whether this
     * request was cancelled or replaced.
     */
    var loadingOid by mutableStateOf<String?>(null)
        private set
    /**
     * Polled by the writer thread; stop sets it to true, and playWavWithAudioTrack sets it back to
     * false just before publishing a new track.
     */
    @Volatile
    private var trackStop = AtomicBoolean(false)

    suspend fun toggle(
        context: Context,
        client: OkHttpClient,
        oid: String,
        audioPath: String?,
        localPath: String? = null
    ) {
        // A second tap on the same message acts as a stop, even while its file is still
        // downloading.
        if (playingOid == oid || loadingOid == oid) {
            Log.i("ChatVoice", "play toggle stop oid=$oid")
            stop()
            loadingOid = null
            return
        }
        // Clears the previous playback first, so at most one track or player is held at a time.
        stop()
        loadingOid = oid
        val appCtx = context.applicationContext
        val file = try {
            withContext(Dispatchers.IO) {
                resolvePlaybackFile(appCtx, client, oid, audioPath, localPath)
            }
        } catch (e: Exception) {
            // Clears loading state only if it still belongs to this request, then passes the
            // failure to the caller.
            if (loadingOid == oid) loadingOid = null
            throw e
        }
        // If a stop or another toggle changed loadingOid during the download, the file is dropped
        // unplayed. For example, while A loads the user taps B, so loadingOid becomes B; when A's
        // file arrives, A is not B and nothing plays.
        if (loadingOid != oid) return
        loadingOid = null
        Log.i("ChatVoice", "play start oid=$oid file=${file.name} len=${file.length()}")
        if (isRiffWav(file)) {
            playWavWithAudioTrack(appCtx, oid, file)
        } else {
            playWithMediaPlayer(oid, file)
        }
    }

    /**
     * Each release step has its own try so one failure cannot skip the rest. It does not join the
     * writer thread; the flag ends that thread's loop at its next check. loadingOid is left for
     * toggle to manage.
     */
    fun stop() {
        trackStop.set(true)
        try { audioTrack?.pause() } catch (e: Exception) {}
        try { audioTrack?.flush() } catch (e: Exception) {}
        try { audioTrack?.stop() } catch (e: Exception) {}
        try { audioTrack?.release() } catch (e: Exception) {}
        audioTrack = null
        trackThread = null
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {}
        mediaPlayer = null
        playingOid = null
    }

    private fun playWavWithAudioTrack(context: Context, oid: String, file: File) {
        // A null result means a non-16-bit or non-PCM WAV, which goes to MediaPlayer; malformed
        // files throw instead.
        val pcm = readWavPcm(file) ?: return playWithMediaPlayer(oid, file)
        val rate = pcm.sampleRate
        val channelMask = if (pcm.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBuf = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative code when the rate and channel combination is
        // unsupported.
        if (minBuf <= 0) error("AudioTrack 不可用 ($minBuf)")
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(rate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(channelMask)
            .build()
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(max(minBuf, 4096))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            error("AudioTrack 初始化失败")
        }
        // Forces normal mode with the speaker on; failures here are ignored and playback
        // continues.
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = true
        } catch (e: Exception) {}
        trackStop.set(false)
        audioTrack = track
        playingOid = oid
        track.play()
        Log.i("ChatVoice", "AudioTrack playing oid=$oid pcm=${pcm.bytes.size} rate=$rate")
        // Stream-mode write blocks until buffer space frees, so this loop's pace follows playback.
        val chunk = max(minBuf, 2048)
        val worker = Thread({
            try {
                var off = 0
                val data = pcm.bytes
                while (!trackStop.get() && off < data.size) {
                    // A negative return is an AudioTrack error code, and writing stops.
                    val n = track.write(data, off, min(chunk, data.size - off))
                    if (n < 0) {
                        Log.e("ChatVoice", "AudioTrack write=$n")
                        break
                    }
                    off += n
                }
                // After the last write, a short sleep lets buffered tail audio play before the
                // finally tears the track down.
                if (!trackStop.get()) {
                    try { Thread.sleep(80) } catch (e: InterruptedException) {}
                }
            } catch (e: Exception) {
                Log.e("ChatVoice", "AudioTrack play failed", e)
            } finally {
                // Tear down only if this track is still current, so a finished old worker cannot
                // stop a newer playback.
                if (audioTrack === track) stop()
            }
        }, "chat-voice-play")
        // Daemon, so an unfinished write loop does not keep the process alive.
        worker.isDaemon = true
        trackThread = worker
        worker.start()
    }

    /**
     * prepare is synchronous and runs on the caller's thread. Both listeners call stop, which
     * clears playingOid.
     */
    private fun playWithMediaPlayer(oid: String, file: File) {
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener {
                Log.i("ChatVoice", "MediaPlayer completed oid=$oid")
                stop()
            }
            player.setOnErrorListener { _, what, extra ->
                Log.e("ChatVoice", "MediaPlayer error oid=$oid what=$what extra=$extra")
                stop()
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked.
                true
            }
            player.prepare()
            player.start()
            // State is published only after start succeeds; on failure the player is released and
            // the exception rethrown.
            mediaPlayer = player
            playingOid = oid
            Log.i("ChatVoice", "MediaPlayer started oid=$oid")
        } catch (e: Exception) {
            Log.e("ChatVoice", "MediaPlayer failed oid=$oid", e)
            try { player.release() } catch (e2: Exception) {}
            mediaPlayer = null
            playingOid = null
            throw e
        }
    }

    /**
     * Sniffs the 12-byte header, with "RIFF" at offset 0 and "WAVE" at offset 8. Short or
     * unreadable files count as not WAV.
     */
    private fun isRiffWav(file: File): Boolean {
        return try {
            file.inputStream().use { input ->
                val head = ByteArray(12)
                if (input.read(head) < 12) return@use false
                String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WAVE"
            }
        } catch (e: Exception) {
            false
        }
    }

    private data class WavPcm(val bytes: ByteArray, val sampleRate: Int, val channels: Int)

    /**
     * Loads the whole file. Rate 16000 and mono apply when no "fmt " chunk comes before "data".
     */
    private fun readWavPcm(file: File): WavPcm? {
        val bytes = file.readBytes()
        if (bytes.size < 44) error("WAV 文件过短")
        if (String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") error("不是 WAV 文件")
        var pos = 12
        var sampleRate = 16000
        var channels = 1
        var dataOffset = -1
        var dataSize = 0
        // Walk the RIFF chunks: take format from "fmt " and stop at "data"
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4)
            val size = ByteBuffer.wrap(bytes, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            pos += 8
            when (id) {
                "fmt " -> if (size >= 16 && pos + 16 <= bytes.size) {
                    // In the fmt body the format tag is at offset 0, channels at 2, sample rate at
                    // 4 and bits per sample at 14. Tag 1 is PCM and 0xFFFE is the extensible form.
                    channels = ByteBuffer.wrap(bytes, pos + 2, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
                    sampleRate = ByteBuffer.wrap(bytes, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    val tag = ByteBuffer.wrap(bytes, pos, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
                    val bits = ByteBuffer.wrap(bytes, pos + 14, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
                    // Samples other than 16-bit PCM are left to MediaPlayer.
                    if (bits != 16 || (tag != 1 && tag != 0xFFFE)) return null
                }
                "data" -> {
                    dataOffset = pos
                    // Clipped to the bytes actually present, so a truncated file plays what it
                    // has.
                    dataSize = size.coerceAtMost(bytes.size - pos)
                    break
                }
            }
            // A negative or overrunning size ends the walk, and a missing data chunk then raises
            // an error.
            if (size < 0 || size > bytes.size - pos) break
            // Chunk bodies are padded to even length. For example, a size-25 chunk whose body
            // starts at 44 advances pos to 44 + 25 + 1 = 70.
            pos += size + (size and 1)
        }
        if (dataOffset < 0 || dataSize <= 0) error("WAV 缺少 data 块")
        val pcm = bytes.copyOfRange(dataOffset, dataOffset + dataSize)
        return WavPcm(pcm, sampleRate, channels.coerceAtLeast(1))
    }

    /**
     * Lookup order is a non-empty local file, then a cached file keyed by oid.hashCode() with
     * extension wav, m4a or audio, then a download. A blank audioPath throws
     * IllegalStateException.
     */
    internal fun resolvePlaybackFile(
        context: Context,
        client: OkHttpClient,
        oid: String,
        audioPath: String?,
        localPath: String?
    ): File {
        localPath?.takeIf { it.isNotBlank() }?.let { path ->
            val local = File(path)
            if (local.isFile && local.length() > 0L) {
                Log.i("ChatVoice", "play use local_path len=${local.length()}")
                return local
            }
        }
        val remote = audioPath?.trim().orEmpty()
        check(remote.isNotEmpty()) { "语音文件不可用" }
        val cacheDir = File(context.cacheDir, "chat_voice_playback").apply { mkdirs() }
        val cached = listOf("wav", "m4a", "audio")
            .map { File(cacheDir, "${oid.hashCode()}.$it") }
            .firstOrNull { it.isFile && it.length() > 0L }
        if (cached != null) {
            Log.i("ChatVoice", "play use cache ${cached.name} len=${cached.length()}")
            return cached
        }
        // Downloads to a ".part" temp file, so the cache lookup never picks up a partial download.
        val tmp = File.createTempFile("voice_${oid.hashCode()}_", ".part", cacheDir)
        val req = Request.Builder().url(NetworkModule.resolveMediaUrl(remote)).build()
        Log.i("ChatVoice", "play download ${req.url}")
        return try {
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) error("语音下载失败 (${response.code})")
                val body = response.body ?: error("语音响应为空")
                tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            // The extension comes from sniffing the downloaded bytes, not from the URL.
            val ext = if (isRiffWav(tmp)) "wav" else "m4a"
            val dest = File(cacheDir, "${oid.hashCode()}.$ext")
            if (dest.exists()) dest.delete()
            // If the rename fails, the file is copied instead and the temp removed.
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
            dest
        } catch (e: Exception) {
            // The temp file is removed on any failure before rethrowing.
            tmp.delete()
            throw e
        }
    }

}
