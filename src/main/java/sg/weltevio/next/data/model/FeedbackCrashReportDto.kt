package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Поля крэш-отчёта: базовые (occurred_at, exception_type, stack)
 * и расширенные (report_id, exit_reason, account_attribution, …).
 */
data class FeedbackCrashReportDto(
    @SerializedName("occurred_at") val occurredAt: String,
    @SerializedName("exception_type") val exceptionType: String,
    val stack: String,
    @SerializedName("report_id") val reportId: String? = null,
    val source: String? = null,
    val format: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("app_build") val appBuild: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    val truncated: Boolean = false,
    @SerializedName("exit_reason") val exitReason: Int? = null,
    @SerializedName("exit_status") val exitStatus: Int? = null,
    @SerializedName("account_attribution") val accountScope: String? = null,
    val screen: String? = null,
    val breadcrumbs: List<FeedbackBreadcrumbDto>? = null,
    @SerializedName("breadcrumbs_scope") val breadcrumbsScope: String? = null,
    @SerializedName("stack_status") val stackStatus: String? = null,
    @SerializedName("omitted_fields") val omittedFields: List<String>? = null,
)
