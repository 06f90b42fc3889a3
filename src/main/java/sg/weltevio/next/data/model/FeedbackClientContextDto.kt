/*
 * Holds the app, device, locale, time and screen details sent with feedback. Gson writes each
 * field under its SerializedName key, or under the property name where there is none.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * When a caller omits page it takes the value passed for screen. The consent, breadcrumb and crash
 * report fields default to null.
 */
data class FeedbackClientContextDto(
    val platform: String = "android",
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("app_build") val appBuild: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("device_model") val deviceModel: String,
    val locale: String,
    val timezone: String,
    @SerializedName("occurred_at") val occurredAt: String,
    val screen: String,
    val page: String = screen,
    @SerializedName("store_flavor") val storeFlavor: String,
    @SerializedName("diagnostics_consent") val diagnosticsConsent: Boolean? = null,
    val breadcrumbs: List<FeedbackBreadcrumbDto>? = null,
    @SerializedName("crash_reports") val crashReports: List<FeedbackCrashReportDto>? = null,
)
