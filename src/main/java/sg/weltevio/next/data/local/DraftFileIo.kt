/*
 * Groups file operations in one interface: existence check, nullable text read, synced byte write
 * that may throw IOException, and rename and delete that report success.
 */
package sg.weltevio.next.data.local

import java.io.File
import java.io.IOException

interface DraftFileIo {
    fun exists(file: File): Boolean
    fun read(file: File): String?
    @Throws(IOException::class)
    fun writeAndSync(file: File, bytes: ByteArray)
    fun rename(source: File, target: File): Boolean
    fun delete(file: File): Boolean
}
