/*
 * Gson-mapped reply with an error code and message, the push switch, the enabled type names and
 * the list of available PushPreferenceType entries.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class PushPreferencesResponse(
    val error: Int,
    val msg: String,
    @SerializedName("push_enabled")
    val pushEnabled: Boolean,
    @SerializedName("enabled_types")
    val enabledTypes: List<String>,
    @SerializedName("available_types")
    val availableTypes: List<PushPreferenceType>
)
