package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Pull API 响应
 */
data class PullResponse(
    val error: Int,
    val msg: String,
    @SerializedName("session_oid")
    val sessionOid: String? = null,
    @SerializedName("is_cold_start")
    val isColdStart: Boolean = false,
    val items: List<PullItemDto> = emptyList(),
)
