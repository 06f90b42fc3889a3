package sg.weltevio.next.data.export

import com.google.gson.Gson
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import sg.weltevio.next.data.model.DiaryExportEntry

/**
 * Keeps the fetched export entries in [file] instead of memory: each entry is appended as one JSON
 * record, and only its time, position and length stay in memory. Reading an entry parses its
 * record again. Closing deletes the file.
 */
internal class DiaryExportSpool(private val file: File) : AbstractList<DiaryExportEntry>(), Closeable {
    private class Record(val createdAt: Long, val offset: Long, val length: Int)

    private val gson = Gson()
    private val data = RandomAccessFile(file, "rw").apply { setLength(0L) }
    private val records = ArrayList<Record>()

    override val size: Int get() = records.size

    override fun get(index: Int): DiaryExportEntry {
        val record = records[index]
        val bytes = ByteArray(record.length)
        data.seek(record.offset)
        data.readFully(bytes)
        return gson.fromJson(String(bytes, Charsets.UTF_8), DiaryExportEntry::class.java)
    }

    fun append(entry: DiaryExportEntry) {
        val bytes = gson.toJson(entry).toByteArray(Charsets.UTF_8)
        val offset = data.length()
        data.seek(offset)
        data.write(bytes)
        records += Record(entry.createdAt, offset, bytes.size)
    }

    /** Orders the entries oldest first; entries with the same time keep the order they came in. */
    fun sortChronologically() {
        records.sortBy { it.createdAt }
    }

    override fun close() {
        data.close()
        file.delete()
    }
}
