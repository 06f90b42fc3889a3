/*
 * Holds the server's reply about a moment refill: pack id, status string, quota, moments and match
 * count, with JSON keys mapped by Gson's SerializedName.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.Moment

data class MomentRefillResponse(
    val error: Int,
    val msg: String,
    @SerializedName("pack_oid") val packOid: String? = null,
    val status: String? = null,
    val quota: MomentRefillQuota? = null,
    val moments: List<Moment>? = null,
    @SerializedName("match_count") val matchCount: Int = 0,
    @SerializedName("error_message") val errorMessage: String? = null,
) {
    /**
     * True only when status is succeeded, empty or failed; pending, processing, null or any
     * unknown string all read as not terminal.
     */
    val isTerminal: Boolean
        get() = status in TERMINAL_STATUSES

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_PROCESSING = "processing"
        const val STATUS_SUCCEEDED = "succeeded"
        const val STATUS_EMPTY = "empty"
        const val STATUS_FAILED = "failed"

        val TERMINAL_STATUSES: Set<String> = setOf(STATUS_SUCCEEDED, STATUS_EMPTY, STATUS_FAILED)
    }
}
