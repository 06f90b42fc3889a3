/*
 * Gson-mapped upload destination for one item, keyed by upload_id and index: HTTP method, URL,
 * optional extra headers and optional expires_in.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class KehuaImageUploadTarget(
    @SerializedName("upload_id") val uploadId: String,
    @SerializedName("index") val index: Int,
    @SerializedName("method") val method: String,
    @SerializedName("upload_url") val uploadUrl: String,
    @SerializedName("headers") val headers: Map<String, String>? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null
)
