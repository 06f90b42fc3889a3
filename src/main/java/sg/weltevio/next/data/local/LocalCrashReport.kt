/*
 * A crash report stored locally with its time and owner scope.
 */
package sg.weltevio.next.data.local

import sg.weltevio.next.data.model.FeedbackCrashReportDto

data class LocalCrashReport(
    val occurredAtMillis: Long,
    val report: FeedbackCrashReportDto,
    val ownerScope: String?,
)
