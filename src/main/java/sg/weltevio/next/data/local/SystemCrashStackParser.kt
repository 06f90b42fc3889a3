/*
 * Turns crash data into bounded text lines written through Output. nativeTrace reads a size-capped
 * byte buffer and decodes it with the small Proto wire-format reader in two passes: the first
 * reads architecture, crashed thread id and signal, and the second collects thread entries. It
 * then writes the threads, crashed thread first, and their native frames. anrTrace scans plain
 * text line by line with regexes and keeps only thread headers, Java frames, native frames and
 * lock lines. Input, thread and frame limits and any decoding failure all set the truncated flag
 * on the result.
 */
package sg.weltevio.next.data.local

import java.io.ByteArrayOutputStream
import java.io.InputStream
import sg.weltevio.next.data.local.CrashStackFormatter.Output

internal object SystemCrashStackParser {
    fun nativeTrace(input: InputStream): CapturedCrashStack {
        val out = Output()
        val bytes = readBytesBounded(input)
        // readBytesBounded returns at most MAX_INPUT_BYTES + 1 bytes, so a larger size means the
        // stream was longer than the limit; the whole trace is then dropped instead of being
        // parsed in part.
        if (bytes.size > MAX_INPUT_BYTES) return CapturedCrashStack("[native trace exceeded input limit]\n", true)
        try {
            var arch: Long? = null
            var crashedThreadId: Long? = null
            var signalNumber: Long? = null
            var signalCode: Long? = null
            // Values outside their safeInteger range become null and are printed as "unknown"; a
            // malformed field throws here and ends up in the outer catch.
            Proto(bytes).fields { number, value ->
                when (number) {
                    1 -> arch = value.safeInteger(0L..5L)
                    6 -> crashedThreadId = value.safeInteger(1L..Int.MAX_VALUE.toLong())
                    10 -> value.message().fields { signalNumberField, signalValue ->
                        if (signalNumberField == 1) signalNumber = signalValue.integer()
                        if (signalNumberField == 3) signalCode = signalValue.integer()
                    }
                }
            }
            val threads = ArrayList<NativeThread>()
            var selectedCrashedThread: NativeThread? = null
            var crashedTypedIdentityCount = 0
            var stable = true
            var nativeThreadCount = 0
            // A fresh Proto starts again at byte 0 because the first reader's position has already
            // reached the end. Fields 16 and 25 both hold thread entries; entries from 25 are
            // marked guest and can never be chosen as the crashed thread.
            Proto(bytes).fields { number, value ->
                if (number == 16 || number == 25) {
                    try {
                        val thread = nativeThread(value, number == 25)
                        // Every decoded thread is counted, but only the first MAX_NATIVE_THREADS
                        // are stored; the count drives the thread-limit marker.
                        nativeThreadCount += 1
                        if (threads.size < MAX_NATIVE_THREADS) threads.add(thread)
                        // Matches are counted so that duplicates can be rejected: two non-guest
                        // entries keyed 42 with crashed_tid=42 give a count of 2, and the
                        // selection is cleared below.
                        if (!thread.guest && crashedThreadId != null && thread.key == crashedThreadId) {
                            crashedTypedIdentityCount += 1
                            if (thread.tid == crashedThreadId) selectedCrashedThread = thread
                        }
                    } catch (e: Exception) {
                        // An entry that fails to decode is skipped, but it marks the trace
                        // unstable, which also clears the crashed-thread selection.
                        stable = false
                    }
                }
            }
            // The crashed thread is only trusted when exactly one thread matches it.
            if (crashedTypedIdentityCount != 1 || !stable) selectedCrashedThread = null
            out.line("arch=${arch ?: "unknown"}")
            out.line("crashed_tid=${crashedThreadId ?: "unknown"}")
            if (selectedCrashedThread == null) out.line("crashed_thread=unknown")
            signalNumber?.let { out.line("signal_number=$it") }
            signalCode?.let { out.line("signal_code=$it") }
            val ordered = listOfNotNull(selectedCrashedThread) + threads.filter { it !== selectedCrashedThread }
            // Starts true when threads were dropped; it also becomes true if any writeThread call
            // reports a frame limit, and it never goes back to false.
            var threadLimit = nativeThreadCount > MAX_NATIVE_THREADS
            ordered.take(MAX_NATIVE_THREADS).forEach { thread ->
                if (out.truncated) return@forEach
                try {
                    if (writeThread(thread, thread === selectedCrashedThread, out) || threadLimit) threadLimit = true
                } catch (e: Exception) {
                    stable = false
                }
            }
            if (nativeThreadCount > MAX_NATIVE_THREADS) out.line("[truncated: native thread limit]")
            if (!stable) out.line("[native trace incomplete or unsupported]")
            return out.result().let { it.copy(truncated = it.truncated || threadLimit || !stable) }
        } catch (e: Exception) {
            // Lines already written are kept, and the marker is added after them; this path always
            // reports truncated.
            out.line("[native trace incomplete or unsupported]")
            return CapturedCrashStack(out.result().text, true)
        }
    }

    /**
     * A thread entry is a nested message whose field 1 is the key and field 2 the thread message,
     * and the tid is read from field 1 of that thread. A missing field 2 makes requireNotNull
     * throw, and the caller catches it.
     */
    private fun nativeThread(value: Proto.Field, fromMap: Boolean): NativeThread {
        var key: Long? = null
        var nestedThread: Proto.Field? = null
        value.message().fields { number, nestedValue ->
            if (number == 1) key = nestedValue.safeInteger(1L..Int.MAX_VALUE.toLong())
            if (number == 2) nestedThread = nestedValue
        }
        val thread = requireNotNull(nestedThread)
        var tid: Long? = null
        thread.message().fields { number, nestedValue ->
            if (number == 1) tid = nestedValue.safeInteger(1L..Int.MAX_VALUE.toLong())
        }
        return NativeThread(key, tid, thread, fromMap)
    }

    /**
     * Only field 4 entries count as frames. Frames past MAX_NATIVE_FRAMES_PER_THREAD are still
     * counted but not written, so a true result means the frame limit was hit. A frame's missing
     * fields print as pc 0, "?", offset 0 or an empty build id.
     */
    private fun writeThread(thread: NativeThread, crashed: Boolean, out: Output): Boolean {
        out.line("thread tid=${thread.tid ?: "unknown"}${if (crashed) " crashed=true" else ""}")
        var frames = 0
        thread.value.message().fields { number, value ->
            if (number != 4) return@fields
            frames += 1
            if (frames > MAX_NATIVE_FRAMES_PER_THREAD || out.truncated) return@fields
            var pc = 0L
            var module = "?"
            var offset = 0L
            var symbol = "?"
            var buildId = ""
            value.message().fields { frameNumber, frameValue ->
                when (frameNumber) {
                    1 -> pc = frameValue.integer()
                    4 -> module = frameValue.string()
                    5 -> offset = frameValue.integer()
                    // The symbol keeps only the text after its last '/', and the build id keeps
                    // only hex digits.
                    6 -> symbol = frameValue.string().substringAfterLast('/')
                    8 -> buildId = frameValue.string().filter { it in "0123456789abcdefABCDEF" }
                }
            }
            // toHexString prints pc as unsigned, so a negative value shows as 16 hex digits, while
            // offset stays decimal.
            out.line("native pc=${java.lang.Long.toHexString(pc)} $symbol ($module+$offset) build_id=$buildId")
        }
        if (frames > MAX_NATIVE_FRAMES_PER_THREAD) out.line("[truncated: native frame limit]")
        return frames > MAX_NATIVE_FRAMES_PER_THREAD
    }

    /**
     * All other lines are dropped. For example, "\"main\" prio=5 tid=1 Blocked" becomes "thread
     * tid=1 state=Blocked". A lock line without "held by thread N" is written with an empty
     * owner_tid.
     */
    fun anrTrace(input: InputStream): CapturedCrashStack {
        val out = Output()
        val bytes = readBytesBounded(input)
        if (bytes.size > MAX_INPUT_BYTES) return CapturedCrashStack("[ANR trace exceeded input limit]\n", true)
        for (line in String(bytes, Charsets.UTF_8).lineSequence()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("\"") -> {
                    val header = Regex("""\btid=(\d+)\s+(\w+)""").find(trimmed)
                    if (header != null) out.line("thread tid=${header.groupValues[1]} state=${header.groupValues[2]}")
                }
                // The whole trimmed line must be one frame, such as "at a.B.c(B.java:10)"; a frame
                // with trailing text is dropped.
                Regex("""at [\w.$<>]+\([^)]*\)""").matches(trimmed) -> out.line(trimmed)
                trimmed.startsWith("native: #") -> {
                    val frame = Regex("""native: (#\d+) +pc +([0-9a-fA-F]+) +(\S+)(.*)""").matchEntire(trimmed)
                    if (frame != null) {
                        val symbol = frame.groupValues[3].substringAfterLast('/')
                        out.line("native: ${frame.groupValues[1]} pc ${frame.groupValues[2]} $symbol ${frame.groupValues[4]}")
                    }
                }
                trimmed.startsWith("- ") -> {
                    val lock = Regex("""- (locked|waiting to lock|waiting on|sleeping on) <[0-9a-fA-Fx]+> \(a ([\w.$]+)\)(?: held by thread (\d+))?""").matchEntire(trimmed)
                    if (lock != null) out.line("lock ${lock.groupValues[1]} ${lock.groupValues[2]} owner_tid=${lock.groupValues[3]}")
                }
            }
        }
        return out.result()
    }

    /**
     * Each read asks only for the room left up to MAX_INPUT_BYTES + 1. For example, with exactly 8
     * MiB buffered it requests 1 byte, and the loop ends once that extra byte arrives. A zero-byte
     * read just loops again.
     */
    private fun readBytesBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (out.size() <= MAX_INPUT_BYTES) {
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_INPUT_BYTES + 1 - out.size()))
            if (read < 0) break
            if (read != 0) out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    private class NativeThread(val key: Long?, val tid: Long?, val value: Proto.Field, val guest: Boolean)

    /**
     * Reads the byte range from position to end of a shared array. fields advances position, so
     * each instance can be walked only once, and message() opens a new reader over a field's
     * sub-range.
     */
    private class Proto(private val bytes: ByteArray, private var position: Int = 0, private val end: Int = bytes.size) {
        fun fields(visit: (Int, Field) -> Unit) {
            while (position < end) {
                val key = varint()
                // The key must be nonzero and its field number must lie between 1 and 2^29 - 1.
                require(key > 0L && key ushr 3 in 1L..0x1fff_ffffL)
                val wire = (key and 7L).toInt()
                // Varints keep their value in numeric. Fixed 64-bit and 32-bit fields and
                // length-delimited fields record only their byte range, and any other wire type
                // throws.
                val field = when (wire) {
                    0 -> Field(this, wire, 0, 0, varint())
                    1, 5 -> {
                        val start = position
                        position += if (wire == 1) 8 else 4
                        require(position <= end)
                        Field(this, wire, start, position, 0L)
                    }
                    2 -> {
                        val length = varint()
                        // The length is checked against the bytes left before toInt, so the
                        // conversion cannot overflow and the field cannot run past end.
                        require(length >= 0L && length <= (end - position).toLong())
                        val start = position
                        position += length.toInt()
                        Field(this, wire, start, position, 0L)
                    }
                    else -> error("Unsupported protobuf wire")
                }
                visit((key ushr 3).toInt(), field)
            }
        }

        private fun varint(): Long {
            var result = 0L
            // Reads up to ten 7-bit groups, low group first, and the tenth group may only be 0 or
            // 1 to fit 64 bits. For example, bytes 0x96 0x01 give 22 | (1 shl 7) = 150.
            for (shift in 0..63 step 7) {
                require(position < end)
                val byte = bytes[position++].toInt() and 0xff
                if (shift == 63) require(byte <= 1)
                result = result or (byte.toLong() and 0x7fL shl shift)
                if (byte and 0x80 == 0) return result
            }
            error("Invalid protobuf varint")
        }

        /**
         * A field holds offsets into the reader's bytes. Accessors throw if the wire type does not
         * match, except safeInteger, which returns null instead.
         */
        class Field(private val reader: Proto, val wire: Int, val start: Int, val end: Int, val numeric: Long) {
            fun integer(): Long {
                require(wire == 0)
                return numeric
            }

            fun safeInteger(range: LongRange): Long? =
                if (wire == 0 && numeric in range) numeric else null

            fun message(): Proto {
                require(wire == 2)
                return Proto(reader.bytes, start, end)
            }

            fun string(): String {
                require(wire == 2)
                // Strings longer than 64 KiB throw rather than being decoded.
                require(end - start <= 64 * 1024)
                return String(reader.bytes, start, end - start, Charsets.UTF_8)
            }
        }
    }

    private const val MAX_INPUT_BYTES = 8 * 1024 * 1024
    private const val MAX_NATIVE_THREADS = 64
    private const val MAX_NATIVE_FRAMES_PER_THREAD = 128
}
