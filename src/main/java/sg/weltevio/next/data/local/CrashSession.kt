package sg.weltevio.next.data.local

import java.util.UUID
import sg.weltevio.next.data.model.FeedbackBreadcrumbDto

/**
 * One run of the app as a crash report sees it: the build and device it ran on, the hashed account
 * scope, the last screen and the newest breadcrumbs. Each change raises [revision], so the journal
 * never overwrites a newer copy with an older one.
 */
data class CrashSession(
    val id: String = UUID.randomUUID().toString(),
    val startedAt: Long,
    val appVersion: String,
    val appBuild: String,
    val osVersion: String,
    val deviceModel: String,
    val ownerScope: String? = null,
    val screen: String? = null,
    val breadcrumbs: List<FeedbackBreadcrumbDto> = emptyList(),
    val revision: Long = 0L,
)
