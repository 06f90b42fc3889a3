/*
 * Request body naming one refill pack, sent under the JSON key pack_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class MomentRefillStatusRequest(
    @SerializedName("pack_oid") val packOid: String,
)
