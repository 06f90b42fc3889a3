package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** 这是什么：消息搜索响应。 */
data class SearchMessagesResponse(
    val error: Int,
    val msg: String,
    val results: List<SearchMessageResultDto>,
    @SerializedName("next_before")
    val nextBefore: String?
)
