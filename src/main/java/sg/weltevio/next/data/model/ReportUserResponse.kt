/*
 * Gson-parsed report result with error code, message and an optional report_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ReportUserResponse(
    val error: Int,
    val msg: String,
    @SerializedName("report_oid") val reportOid: String?
)
