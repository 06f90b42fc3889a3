/*
 * Reply with an error code and message; clearedChatOids and count are nullable, so either may be
 * absent.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ReadLikesOnlyResponse(
    val error: Int,
    val msg: String,
    @SerializedName("cleared_chat_oids")
    val clearedChatOids: List<String>? = null,
    val count: Int? = null
)
