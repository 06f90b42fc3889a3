package sg.weltevio.next.domain.model

import java.util.Date

/**
 * Diary data models
 */
data class Diary(
    val oid: String,
    val content: String,
    val visibility: String,
    val createdAt: Date,
    val editedAt: Date? = null,
    val liked: Boolean = false,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val isPinned: Boolean = false,
    val ownerOid: String = "",
    val ownerName: String = "",
    val images: List<DiaryImage> = emptyList(),
    // Audience flags; all-open by default.
    val audience: DiaryAudience = DiaryAudience.allOpen(),
    val genderFilter: GenderFilter = GenderFilter.NONE,
    val collectionOid: String? = null,
    val collectionTitle: String? = null
)
