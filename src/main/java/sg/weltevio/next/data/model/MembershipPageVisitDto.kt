package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** A recorded visit to the membership page. */
data class MembershipPageVisitDto(
    val oid: String,
    @SerializedName("client_visit_id") val clientVisitId: String,
    val source: String,
    val platform: String,
    @SerializedName("app_version") val appVersion: String = "",
    @SerializedName("device_manufacturer") val deviceManufacturer: String = "",
    @SerializedName("device_model") val deviceModel: String = "",
    @SerializedName("selected_sku") val selectedSku: String = "",
    @SerializedName("was_pro_at_entry") val wasProAtEntry: Boolean = false,
    @SerializedName("created_at") val createdAt: Long
)
