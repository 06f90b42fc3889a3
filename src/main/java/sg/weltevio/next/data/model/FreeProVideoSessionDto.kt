/*
 * Holds a reward-video session that Gson maps from snake_case JSON. isValid decides whether its
 * fields can be used.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FreeProVideoSessionDto(
    @SerializedName("request_id")
    val requestId: String = "",
    val placement: String = "",
    @SerializedName("code_id")
    val codeId: String = "",
    @SerializedName("resource_type")
    val resourceType: String = "",
    @SerializedName("expires_at")
    val expiresAt: Long = 0,
) {
    /**
     * Requires a 26-character requestId, a non-blank codeId and exact placement and resourceType
     * strings; expiresAt is not checked.
     */
    fun isValid(): Boolean =
        requestId.length == 26 &&
            placement == "pull_reward_video" &&
            codeId.isNotBlank() &&
            resourceType == "PRO_FRAGMENT"
}
