/*
 * Stores image bytes in one directory, named by the lowercase hex SHA-256 of their content, so
 * identical images share a single file. import streams input into a hidden temporary file while
 * hashing it, re-verifies the written bytes, then renames the file to "<key>.image" or reuses a
 * matching existing file. rememberRemoteImage and keyForRemoteImage keep an oid-to-key mapping in
 * a small file named after the oid's hash, and both call read so the stored image is checked
 * against its key. ownerDirectory gives each owner a separate hashed subdirectory.
 */
package sg.weltevio.next.data.local

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

class DiaryDraftImageArchive(private val directory: File) {
    /**
     * Locks on this instance, so two imports into the same archive object cannot interleave the
     * exists/rename decision for one key.
     */
    @Synchronized
    fun `import`(input: InputStream): String {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("无法创建本机图片存档")
        // The dot prefix and ".new" suffix keep partial files apart from finished images, since
        // file() only builds names from 64 hex characters.
        val temporary = File(directory, ".${UUID.randomUUID()}.new")
        val output: FileOutputStream
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("SHA-256")
            output = FileOutputStream(temporary)
        } catch (exception: Exception) {
            // FileOutputStream may already have created the file, so it is removed before the
            // failure is rethrown.
            temporary.delete()
            throw exception
        }
        var total = 0L
        try {
            output.use { stream ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    total += count
                    // The size is checked before the chunk is written, so a read that brings the
                    // total to 41,943,041 bytes throws without writing that chunk.
                    if (total > MAX_IMAGE_BYTES) {
                        throw IOException("图片超过 40 MB，请选择较小图片")
                    }
                    stream.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                }
                if (total == 0L) throw IOException("图片文件为空")
                // Flushes data to storage before the stream closes, so the later rename never
                // exposes a file whose bytes are not yet on disk.
                stream.fd.sync()
            }
        } catch (exception: Exception) {
            temporary.delete()
            throw exception
        }
        val key = digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
        try {
            // Re-read the written file to make sure it matches the streamed digest.
            if (sha256(temporary.readBytes()) != key) throw IOException("本机图片校验失败")
            val target = file(key)
            // An existing file with the same key is reused after it verifies and the new copy is
            // dropped; a corrupt existing file is left in place and the import fails.
            if (target.exists()) {
                if (sha256(target.readBytes()) != key) throw IOException("已有本机图片存档损坏，原文件已保留")
                if (!temporary.delete()) throw IOException("本机图片临时文件无法清理")
            } else if (!temporary.renameTo(target)) {
                throw IOException("本机图片无法保存")
            }
            return key
        } catch (exception: Exception) {
            // The temporary file is removed on any failure; after a successful rename it no longer
            // exists.
            temporary.delete()
            throw exception
        }
    }

    fun rememberRemoteImage(oid: String, key: String) {
        require(oid.isNotBlank())
        // Validates the key and the stored image first, so a mapping is written only for an image
        // that exists and matches its hash.
        read(key)
        // Hashing the oid turns any string into a fixed-length file name.
        val mapping = File(directory, "remote-${sha256(oid.toByteArray())}.ref")
        AtomicDiaryDraftPersistence(mapping).write(key)
    }

    fun keyForRemoteImage(oid: String): String? {
        val mapping = File(directory, "remote-${sha256(oid.toByteArray())}.ref")
        // Returns null when no mapping exists; a mapped key whose image is missing or corrupt
        // throws from read instead.
        val key = AtomicDiaryDraftPersistence(mapping).read() ?: return null
        read(key)
        return key
    }

    fun file(key: String): File {
        // Exactly 64 lowercase hex characters are accepted, so a key cannot add path separators or
        // point outside the directory.
        require(Regex("[a-f0-9]{64}").matches(key)) { "Invalid local image archive key" }
        return File(directory, "$key.image")
    }

    fun read(key: String): ByteArray {
        val file = file(key)
        // Checking the length before reading avoids loading an oversized file; a missing file
        // reports length 0 and readBytes then throws.
        if (file.length() > MAX_IMAGE_BYTES) throw IOException("本机图片存档过大")
        val bytes = file.readBytes()
        if (bytes.isEmpty() || sha256(bytes) != key) {
            throw IOException("本机图片存档校验失败，原文件已保留")
        }
        return bytes
    }

    companion object {
        /**
         * 40 MiB, which is 41,943,040 bytes.
         */
        const val MAX_IMAGE_BYTES = 40 * 1024 * 1024

        fun ownerDirectory(filesDirectory: File, ownerId: String): File {
            require(ownerId.isNotBlank())
            val bucket = sha256(ownerId.toByteArray())
            return File(filesDirectory, "diary_draft_images/$bucket")
        }

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                "%02x".format(it.toInt() and 0xff)
            }
    }
}
