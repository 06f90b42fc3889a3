package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** Request body for recording a membership page visit. */
data class MembershipPageVisitRequest(
    @SerializedName("client_visit_id") val clientVisitId: String,
    val source: String,
    val platform: String = "ANDROID",
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("device_manufacturer") val deviceManufacturer: String = "",
    @SerializedName("device_model") val deviceModel: String = "",
    @SerializedName("selected_sku") val selectedSku: String? = null
)
