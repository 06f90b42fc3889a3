package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.ProfileVisibility

data class ProfileVisibilityDto(
    @SerializedName("viewer_relation")
    val viewerRelation: String,
    @SerializedName("friend_visible_count")
    val friendVisibleCount: Int?,
    @SerializedName("stranger_visible_count")
    val strangerVisibleCount: Int?,
    @SerializedName("visible_public_count")
    val visiblePublicCount: Int,
    @SerializedName("total_public_count")
    val totalPublicCount: Int,
    @SerializedName("hidden_public_count")
    val hiddenPublicCount: Int,
    @SerializedName("has_hidden_public_diaries")
    val hasHiddenPublicDiaries: Boolean
) {
    /**
     * Friend and stranger counts stay nullable and pass through unchanged, so a null in the
     * payload reaches ProfileVisibility as null, not zero.
     */
    fun toDomain(): ProfileVisibility = ProfileVisibility(
        viewerRelation = viewerRelation,
        friendVisibleCount = friendVisibleCount,
        strangerVisibleCount = strangerVisibleCount,
        visiblePublicCount = visiblePublicCount,
        total_public_count = totalPublicCount,
        hidden_public_count = hiddenPublicCount,
        has_hidden_public_diaries = hasHiddenPublicDiaries
    )
}
