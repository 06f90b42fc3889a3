/*
 * Names a chat by chat_oid, with optional is_pinned and is_muted flags that are both null by
 * default.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatPreferencesRequest(
    @SerializedName("chat_oid")
    val chatOid: String,
    @SerializedName("is_pinned")
    val isPinned: Boolean? = null,
    @SerializedName("is_muted")
    val isMuted: Boolean? = null
)
