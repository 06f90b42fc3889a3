/*
 * Request for one page of own diary entries, sized by offset and limit, with cursor mode on by
 * default.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class OwnDiaryPageRequest(
    val offset: Int,
    val limit: Int,
    @SerializedName("unclassified_only") val unclassifiedOnly: Boolean = false,
    @SerializedName("cursor_mode") val cursorMode: Boolean = true,
    val cursor: String? = null,
)
