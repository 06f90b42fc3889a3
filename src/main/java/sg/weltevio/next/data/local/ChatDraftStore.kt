/*
 * Keeps unsent chat drafts and comment submissions in two private SharedPreferences files. Drafts
 * are plain strings keyed by owner and chat. Comment submissions are stored as Gson JSON keyed by
 * owner and diary, and are reached through the CommentSubmissionPersistence object.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import sg.weltevio.next.data.repository.CommentSaveResult
import sg.weltevio.next.data.repository.CommentSubmissionPersistence
import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionKey

class ChatDraftStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("chat_draft_prefs", Context.MODE_PRIVATE)
    private val commentPrefs: SharedPreferences = context.getSharedPreferences("comment_submissions_v1", Context.MODE_PRIVATE)

    internal val commentSubmissions: CommentSubmissionPersistence = object : CommentSubmissionPersistence {
        private val gson = Gson()
        private fun key(key: CommentSubmissionKey) = "${key.ownerOid}:${key.diaryOid}"
        // Unreadable or mismatched JSON gives null instead of throwing.
        override fun load(key: CommentSubmissionKey): CommentSubmission? = runCatching {
            commentPrefs.getString(key(key), null)?.let { gson.fromJson(it, CommentSubmission::class.java) }
        }.getOrNull()
        // Locked on this persistence object, so the eviction check and the write cannot interleave
        // with another save. With the default limit of 32, a new key arriving when 32 records
        // exist needs one succeeded record evicted. If no record has succeeded, the result is FULL
        // and nothing is written.
        override fun save(submission: CommentSubmission): CommentSaveResult = synchronized(this) {
            val storageKey = key(submission.key)
            val evictions = commentSubmissionEvictions(commentPrefs.all, storageKey)
                ?: return CommentSaveResult.FULL
            val editor = commentPrefs.edit()
            evictions.forEach(editor::remove)
            // commit() writes synchronously and reports whether it worked, so a failed write,
            // evictions included, maps to UNAVAILABLE.
            return if (editor.putString(storageKey, gson.toJson(submission)).commit()) CommentSaveResult.SAVED
            else CommentSaveResult.UNAVAILABLE
        }
        override fun remove(key: CommentSubmissionKey) { commentPrefs.edit().remove(key(key)).apply() }
    }

    private fun key(ownerId: String, chatOid: String): String = "draft_${ownerId}_$chatOid"

    fun getDraft(ownerId: String, chatOid: String): String {
        // Gives an empty string when no draft is stored.
        return prefs.getString(key(ownerId, chatOid), "") ?: ""
    }

    fun saveDraft(ownerId: String, chatOid: String, content: String) {
        prefs.edit().putString(key(ownerId, chatOid), content).apply()
    }

    fun clearDraft(ownerId: String, chatOid: String) {
        prefs.edit().remove(key(ownerId, chatOid)).apply()
    }
}
