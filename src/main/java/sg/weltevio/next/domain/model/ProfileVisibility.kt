package sg.weltevio.next.domain.model

/**
 * 档案可见性。
 */
data class ProfileVisibility(
    val viewerRelation: String,
    val friendVisibleCount: Int?,
    val strangerVisibleCount: Int?,
    val visiblePublicCount: Int,
    val total_public_count: Int,
    val hidden_public_count: Int,
    val has_hidden_public_diaries: Boolean,
)
