/*
 * Update-check reply parsed by Gson, mapping has_update and force_update to flags beside plain
 * version, url and description strings.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class CheckUpdateResponse(
    @SerializedName("has_update") val hasUpdate: Boolean,
    @SerializedName("force_update") val forceUpdate: Boolean,
    val version: String,
    val url: String,
    val description: String
)
