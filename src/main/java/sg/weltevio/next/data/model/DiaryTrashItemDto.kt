/*
 * Holds a trashed diary as Gson decodes it and turns it into domain models. toDiaryDomain copies
 * the shared diary fields into a DiaryDto and lets that class do the mapping. toTrashDomain builds
 * on that result and pairs the diary with its deletion and expiry times as Dates.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryTrashItem

/**
 * The editedAt field is read from either the edited_at or the updated_at key. Only deletedAt and
 * expiresAt decide whether a trash item can be built.
 */
data class DiaryTrashItemDto(
    val oid: String,
    val content: String,
    val visibility: String = "public",
    @SerializedName("created_at") val createdAt: Double,
    @SerializedName(value = "edited_at", alternate = ["updated_at"]) val editedAt: Double? = null,
    val liked: Boolean? = false,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("user_oid") val userOid: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    val images: List<DiaryImageDto>? = listOf(),
    @SerializedName("allow_echo") val allowEcho: Boolean? = null,
    @SerializedName("allow_pull") val allowPull: Boolean? = null,
    @SerializedName("visible_on_profile") val visibleOnProfile: Boolean? = null,
    @SerializedName("visible_to_friends") val visibleToFriends: Boolean? = null,
    @SerializedName("visible_to_strangers") val visibleToStrangers: Boolean? = null,
    @SerializedName("gender_filter") val genderFilter: String? = null,
    @SerializedName("deleted_at") val deletedAt: Double? = null,
    @SerializedName("expires_at") val expiresAt: Double? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int = 0
) {
    // Reuses DiaryDto's mapping; its last two parameters keep their defaults.
    fun toDiaryDomain(): Diary = DiaryDto(
        oid,
        content,
        visibility,
        createdAt,
        editedAt,
        liked,
        likeCount,
        commentCount,
        isPinned,
        userOid,
        userName,
        images,
        allowEcho,
        allowPull,
        visibleOnProfile,
        visibleToFriends,
        visibleToStrangers,
        genderFilter
    ).toDomain()

    /**
     * Returns null unless both deletedAt and expiresAt are present. Seconds are multiplied by 1000
     * and truncated to a whole number of milliseconds, so deletedAt 1700000000.25 becomes
     * 1700000000250 ms.
     */
    fun toTrashDomain(): DiaryTrashItem? {
        val deleted = deletedAt ?: return null
        val expires = expiresAt ?: return null
        // Timestamps arrive in seconds.
        return DiaryTrashItem(
            toDiaryDomain(),
            Date((deleted * 1000.0).toLong()),
            Date((expires * 1000.0).toLong())
        )
    }
}
