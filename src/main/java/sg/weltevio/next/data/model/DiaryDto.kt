package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter
import java.util.Date

data class DiaryDto(
    @SerializedName("oid") val oid: String,
    @SerializedName("content") val content: String,
    @SerializedName("visibility") val visibility: String = "public",
    @SerializedName("created_at") val createdAt: Double,
    @SerializedName(value = "edited_at", alternate = ["updated_at"]) val editedAt: Double? = null,
    @SerializedName("liked") val liked: Boolean? = false,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("user_oid") val userOid: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("images") val images: List<DiaryImageDto>? = emptyList(),
    @SerializedName("allow_echo") val allowEcho: Boolean? = null,
    @SerializedName("allow_pull") val allowPull: Boolean? = null,
    @SerializedName("visible_on_profile") val visibleOnProfile: Boolean? = null,
    @SerializedName("visible_to_friends") val visibleToFriends: Boolean? = null,
    @SerializedName("visible_to_strangers") val visibleToStrangers: Boolean? = null,
    @SerializedName("gender_filter") val genderFilter: String? = null,
    @SerializedName("collection_oid") val collectionOid: String? = null,
    @SerializedName("collection_title") val collectionTitle: String? = null,
) {
    /**
     * Fractional seconds are truncated to whole milliseconds: createdAt 1.5 gives 1500 ms, and
     * 1.0005 gives 1000.5, which toLong cuts to 1000. A null liked becomes false, and missing
     * owner fields become empty strings. Null images become an empty list. Collection values that
     * are empty or only whitespace become null, so callers check for null alone.
     */
    fun toDomain(): Diary = Diary(
        oid = oid,
        content = content,
        visibility = visibility,
        createdAt = Date((createdAt * 1000).toLong()),
        editedAt = editedAt?.let { Date((it * 1000).toLong()) },
        liked = liked ?: false,
        likeCount = likeCount,
        commentCount = commentCount,
        isPinned = isPinned,
        ownerOid = userOid ?: "",
        ownerName = userName ?: "",
        images = images?.map { it.toDomain() }?.sortedBy { it.pos } ?: emptyList(),
        // Explicit flags from the API override the defaults derived from the visibility value
        audience = DiaryAudience.fromVisibility(visibility).let { audience ->
            DiaryAudience(
                allowEcho ?: audience.allowEcho,
                allowPull ?: audience.allowPull,
                visibleOnProfile ?: audience.visibleOnProfile,
                visibleToFriends ?: audience.visibleToFriends,
                visibleToStrangers ?: audience.visibleToStrangers,
            )
        },
        genderFilter = GenderFilter.fromApi(genderFilter),
        collectionOid = collectionOid?.takeIf { it.isNotBlank() },
        collectionTitle = collectionTitle?.takeIf { it.isNotBlank() },
    )
}
