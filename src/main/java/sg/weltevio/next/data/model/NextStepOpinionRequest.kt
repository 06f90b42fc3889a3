/*
 * Opinion payload: text plus oid, revision and anonymity flag; requestKey serializes as
 * request_key.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class NextStepOpinionRequest(
    val oid: String,
    val body: String,
    @SerializedName("request_key")
    val requestKey: String,
    val revision: Int,
    val anonymous: Boolean
)
