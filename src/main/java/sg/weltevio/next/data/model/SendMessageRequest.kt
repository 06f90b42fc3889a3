package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** 这是什么：发送消息请求体。 */
data class SendMessageRequest(
    @SerializedName("chat_oid")
    val chatOid: String,
    @SerializedName("client_msg_id")
    val clientMsgId: String,
    val type: String,
    val text: String?,
    val payload: Map<String, Any?>? = null
)
