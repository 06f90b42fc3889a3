/*
 * Saves diary draft JSON to a single file. Each write goes to a ".new" file, is read back to check
 * it, and is then renamed over the target. A lock object shared per canonical path keeps reads and
 * writes to one file in order across instances. A leftover ".bak" file is renamed back onto the
 * target before each read or write.
 */
package sg.weltevio.next.data.local

import java.io.File
import java.io.IOException

class AtomicDiaryDraftPersistence(
    file: File,
    private val io: DraftFileIo = SystemDraftFileIo,
) : DiaryDraftPersistence {
    private val file = file.canonicalFile
    /**
     * Uses the canonical path as the map key, so two instances that spell the path differently
     * still share one lock.
     */
    private val lock = synchronized(fileLocks) {
        fileLocks.getOrPut(this.file.path) { Any() }
    }
    private val pending = File("${this.file.path}$PENDING_SUFFIX")
    private val legacyBackup = File("${this.file.path}$BACKUP_SUFFIX")

    private fun recoverLegacyBackup() {
        if (io.exists(legacyBackup) && !io.rename(legacyBackup, file)) {
            throw IOException("Cannot restore the previous local draft file")
        }
    }

    override fun read(): String? = synchronized(lock) {
        recoverLegacyBackup()
        if (io.exists(file)) io.read(file) else null
    }

    override fun write(json: String) = synchronized(lock) {
        recoverLegacyBackup()
        try {
            io.writeAndSync(pending, json.toByteArray(Charsets.UTF_8))
            // A read-back that differs from the input stops the commit, and the target file is
            // left as it was.
            if (io.read(pending) != json) {
                throw IOException("Local draft candidate verification failed")
            }
            if (!io.rename(pending, file)) {
                throw IOException("Cannot commit the local draft file")
            }
        } catch (error: Exception) {
            // Deletes the pending file on any failure. A cleanup error is added to the original
            // error instead of replacing it.
            try {
                io.delete(pending)
            } catch (cleanupError: Exception) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    private companion object {
        const val PENDING_SUFFIX = ".new"
        const val BACKUP_SUFFIX = ".bak"
        val fileLocks = mutableMapOf<String, Any>()
    }
}
