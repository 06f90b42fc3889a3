package sg.weltevio.next.domain.model

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Diary data models
 */
@Entity(tableName = "diaries")
data class Diary(
    @PrimaryKey val oid: String,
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
    @Embedded val audience: DiaryAudience = DiaryAudience.allOpen(),
    val genderFilter: GenderFilter = GenderFilter.NONE,
    val collectionOid: String? = null,
    val collectionTitle: String? = null
)
