/*
 * Gson model of a submitted feedback ticket: the identifying and text fields are non-null, while
 * platform, build and device details are optional.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * When the JSON leaves out screenshot_count or diagnostics_attached, they read as 0 and false.
 */
data class FeedbackTicketDto(
    val oid: String,
    @SerializedName("ticket_no") val ticketNo: String,
    val status: String,
    val title: String,
    val narrative: String,
    val platform: String? = null,
    @SerializedName("reported_app_version") val reportedAppVersion: String? = null,
    @SerializedName("reported_build") val reportedBuild: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("screenshot_count") val screenshotCount: Int = 0,
    @SerializedName("diagnostics_attached") val diagnosticsAttached: Boolean = false,
)
