/*
 * Maps loosely spelled status strings onto a fixed set of ticket statuses, each carrying a Chinese
 * display name. Callers hand the raw string to from, which lowercases it and accepts one or more
 * aliases for most statuses.
 */
package sg.weltevio.next.domain.model

enum class FeedbackTicketStatus(val displayName: String) {
    AWAITING_CONFIRMATION("待确认"),
    RECEIVED("已收到"),
    EVALUATING("评估中"),
    NEEDS_INFORMATION("需要补充"),
    ACCEPTED("已采纳"),
    DEVELOPING("开发中"),
    PENDING_RELEASE("等待发布"),
    RELEASED("已上线"),
    NOT_PLANNED("暂不纳入计划"),
    VERIFIED("已验证"),
    /**
     * PROCESSING has no alias of its own and is reached only as the fallback in from.
     */
    PROCESSING("处理中");

    companion object {
        fun from(rawValue: String?): FeedbackTicketStatus {
            // Matching ignores case, and null or any unlisted value falls to PROCESSING, so
            // "Closed" gives VERIFIED while "archived" gives PROCESSING.
            return when (rawValue?.lowercase()) {
                "awaiting_confirmation", "preview" -> AWAITING_CONFIRMATION
                "submitted", "received" -> RECEIVED
                "triaging", "evaluating" -> EVALUATING
                "needs_information", "needs_info" -> NEEDS_INFORMATION
                "accepted" -> ACCEPTED
                "in_development", "developing" -> DEVELOPING
                "reviewing", "pending_release" -> PENDING_RELEASE
                "released", "live" -> RELEASED
                "declined", "rejected", "not_planned" -> NOT_PLANNED
                "verified", "closed" -> VERIFIED
                else -> PROCESSING
            }
        }
    }
}
