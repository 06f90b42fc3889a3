/*
 * Gson-serialized report body: target user, reason, detail and source are always sent, while
 * diary, chat and moment oids and diary content are optional context.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ReportUserRequest(
    @SerializedName("target_user_oid") val targetUserOid: String,
    val reason: String,
    val detail: String,
    val source: String,
    @SerializedName("diary_oid") val diaryOid: String? = null,
    @SerializedName("chat_oid") val chatOid: String? = null,
    @SerializedName("moment_oid") val momentOid: String? = null,
    @SerializedName("diary_content") val diaryContent: String? = null
)
