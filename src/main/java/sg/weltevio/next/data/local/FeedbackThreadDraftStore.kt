package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import sg.weltevio.next.domain.model.FeedbackThreadDraft
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Store for the unfinished thread reply draft.
 *
 * Text lives in SharedPreferences; screenshots are written as files in app storage.
 */
class FeedbackThreadDraftStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val imageDir = File(context.applicationContext.filesDir, IMAGE_DIR)

    fun load(ownerOid: String, ticketOid: String): FeedbackThreadDraft =
        decodeFeedbackThreadDraft(prefs.getString(feedbackThreadDraftKey(ownerOid, ticketOid), null))

    fun save(ownerOid: String, ticketOid: String, draft: FeedbackThreadDraft) {
        val key = feedbackThreadDraftKey(ownerOid, ticketOid)
        val encoded = encodeFeedbackThreadDraft(draft)
        // An empty draft encodes to null, so its key is removed instead of keeping an empty entry.
        val edit = if (encoded == null) prefs.edit().remove(key) else prefs.edit().putString(key, encoded)
        edit.apply()
    }

    /**
     * Only the last path segment of filename is kept, so a name like "../x" still resolves inside
     * imageDir.
     */
    fun imageFile(filename: String): File = File(imageDir, File(filename).name)

    /** Writes to a temp file first and renames it into place, so no partial image is left behind. */
    fun writeImage(bytes: ByteArray): String {
        imageDir.mkdirs()
        val filename = "${UUID.randomUUID()}.img"
        val target = imageFile(filename)
        // The temp file sits in the same directory as the target, so the rename stays within one
        // folder.
        val temp = File(imageDir, "$filename.tmp")
        temp.writeBytes(bytes)
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("截图没有保存成功")
        }
        return filename
    }

    fun deleteImage(filename: String?) {
        if (filename.isNullOrBlank()) return
        // A missing file or a failed delete is ignored.
        runCatching { imageFile(filename).delete() }
    }

    private companion object {
        const val PREFS = "feedback_thread_drafts"
        const val IMAGE_DIR = "feedback_thread_drafts"
    }
}
