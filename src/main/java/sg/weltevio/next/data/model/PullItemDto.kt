package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.AdDecision
import sg.weltevio.next.domain.model.Moment

/**
 * Pull API 返回的单条内容
 */
data class PullItemDto(
    val oid: String,
    @SerializedName("diary_oid")
    val diaryOid: String,
    @SerializedName("diary_content")
    val diaryContent: String,
    @SerializedName("diary_images")
    val diaryImages: List<DiaryImageDto> = emptyList(),
    val score: Float = 0f,
    val rank: Int = 0,
    @SerializedName("diary_created_at")
    val diaryCreatedAt: Long = 0L,
    @SerializedName("diary_owner_oid")
    val diaryOwnerOid: String? = null,
    @SerializedName("diary_owner_name")
    val diaryOwnerName: String? = null,
    @SerializedName("diary_owner_avatar_path")
    val diaryOwnerAvatarPath: String? = null,
    @SerializedName("diary_owner_avatar_frame_id")
    val diaryOwnerAvatarFrameId: String? = null,
    @SerializedName("diary_owner_gender")
    val diaryOwnerGender: String? = null,
    @SerializedName("diary_owner_description")
    val diaryOwnerDescription: String? = null,
    @SerializedName("ad")
    val ad: AdDecision? = null,
) {
    /**
     * 转换为领域模型 Moment
     */
    fun toMoment(): Moment {
        // The item oid stays the Moment oid and the diary becomes the matched diary. diary_oid
        // holds "PULL", which marks pull rows in the moments table. A missing owner oid becomes an
        // empty string. The bare false fills the parameter right after matched_diary_images by
        // position, which Kotlin allows only while it stays in that slot.
        return Moment(
            oid = oid,
            matched_diary_oid = diaryOid,
            matched_diary_content = diaryContent,
            diary_oid = "PULL",
            rank = rank,
            score = score,
            diaryCreatedAt = diaryCreatedAt,
            matched_diary_owner_oid = diaryOwnerOid ?: "",
            matched_diary_owner_name = diaryOwnerName,
            matched_diary_owner_gender = diaryOwnerGender,
            matched_diary_owner_description = diaryOwnerDescription,
            matched_diary_owner_avatar_path = diaryOwnerAvatarPath,
            matchedDiaryOwnerAvatarFrameId = diaryOwnerAvatarFrameId,
            matched_diary_images = diaryImages.map { it.toDomain() },
            false,
            ad = ad,
        ).apply {
            // Pull items use the diary's own creation time as the matched time, so both fields
            // hold the same value.
            matchedDiaryCreatedAt = diaryCreatedAt
        }
    }
}
