/*
 * Refill request body carrying a diary oid and a client request id under snake_case JSON keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class MomentRefillRequest(
    @SerializedName("diary_oid") val diaryOid: String,
    @SerializedName("client_request_id") val clientRequestId: String
)
