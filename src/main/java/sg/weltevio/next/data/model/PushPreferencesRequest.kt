/*
 * Request body for push settings; both fields default to null, so a caller may set just one of
 * them.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class PushPreferencesRequest(
    @SerializedName("push_enabled")
    val pushEnabled: Boolean? = null,
    @SerializedName("enabled_types")
    val enabledTypes: List<String>? = null
)
