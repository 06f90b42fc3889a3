@file:JvmName("ChatDraftStoreKt")

package sg.weltevio.next.data.local

import com.google.gson.Gson
import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionStatus

/**
 * Returns the keys of succeeded submissions to drop so [storageKey] fits within [limit],
 * or null when not enough of them can be evicted.
 */
internal fun commentSubmissionEvictions(
    records: Map<String, *>,
    storageKey: String,
    limit: Int = 32,
): List<String>? {
    // Overwriting an existing key, or staying under the limit, needs no eviction.
    if (records.containsKey(storageKey) || records.size < limit) return emptyList()
    // With limit 32, 32 records need 1 eviction and 33 need 2.
    val required = records.size - limit + 1
    val gson = Gson()
    // Only records that parse with status SUCCEEDED are candidates. They are taken in map
    // iteration order.
    val succeeded = records.mapNotNull { (key, value) ->
        key.takeIf {
            runCatching {
                (value as? String)?.let { gson.fromJson(it, CommentSubmission::class.java) }
            }.getOrNull()?.status == CommentSubmissionStatus.SUCCEEDED
        }
    }.take(required)
    // If there are fewer candidates than required, null is returned and the caller writes nothing.
    return succeeded.takeIf { it.size == required }
}
