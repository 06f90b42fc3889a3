package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** 这是什么：搜索消息请求体。chat_oid 可为空。 */
data class SearchMessagesRequest(
    val query: String,
    @SerializedName("chat_oid")
    val chatOid: String? = null,
    val before: String? = null,
    val limit: Int = 30,
    @SerializedName("start_date")
    val startDate: String? = null,
    @SerializedName("end_date")
    val endDate: String? = null
)
