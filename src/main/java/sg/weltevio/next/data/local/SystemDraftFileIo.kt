/*
 * Implements DraftFileIo directly on java.io.File. writeAndSync flushes and syncs the descriptor
 * before the stream closes, so the bytes reach storage. rename and delete report failure through
 * their Boolean result instead of throwing.
 */
package sg.weltevio.next.data.local

import java.io.File

internal object SystemDraftFileIo : DraftFileIo {
    override fun exists(file: File): Boolean = file.exists()

    override fun read(file: File): String =
        file.bufferedReader().use { it.readText() }

    override fun writeAndSync(file: File, bytes: ByteArray) {
        file.outputStream().use { stream ->
            stream.write(bytes)
            stream.flush()
            stream.fd.sync()
        }
    }

    override fun rename(source: File, target: File): Boolean =
        source.renameTo(target)

    override fun delete(file: File): Boolean = file.delete()
}
