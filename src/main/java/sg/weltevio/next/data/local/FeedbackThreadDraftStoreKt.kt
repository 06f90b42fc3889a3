@file:JvmName("FeedbackThreadDraftStoreKt")

package sg.weltevio.next.data.local

import com.google.gson.Gson
import sg.weltevio.next.domain.model.FeedbackThreadDraft

private val draftGson = Gson()

/** Preferences key for one owner's draft on one ticket. */
fun feedbackThreadDraftKey(ownerOid: String, ticketOid: String): String =
    "feedback.thread.draft.$ownerOid.$ticketOid"

/**
 * Serializes a draft for SharedPreferences, or returns null when [draft] is
 * empty, in which case the stored entry is removed.
 */
fun encodeFeedbackThreadDraft(draft: FeedbackThreadDraft): String? {
    if (draft.isEmpty()) return null
    return draftGson.toJson(draft)
}

/**
 * Restores a persisted draft. Missing or unparsable input yields the empty
 * draft; a missing text becomes an empty string.
 */
fun decodeFeedbackThreadDraft(raw: String?): FeedbackThreadDraft {
    if (raw.isNullOrBlank()) return FeedbackThreadDraft()
    // Malformed JSON throws inside fromJson and is turned into the empty draft.
    val decoded = runCatching { draftGson.fromJson(raw, FeedbackThreadDraft::class.java) }.getOrNull()
        ?: return FeedbackThreadDraft()
    // Gson can leave text null when the JSON has none, so callers always get a non-null text.
    return if (decoded.text == null) decoded.copy(text = "") else decoded
}
