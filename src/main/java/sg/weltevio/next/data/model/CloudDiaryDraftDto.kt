package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter
import java.util.Date

data class CloudDiaryDraftDto(
    val oid: String,
    @SerializedName("client_id") val clientId: String,
    val content: String,
    val images: List<DiaryImageDto> = emptyList(),
    @SerializedName("allow_echo") val allowEcho: Boolean = true,
    @SerializedName("allow_pull") val allowPull: Boolean = true,
    @SerializedName("visible_on_profile") val visibleOnProfile: Boolean = true,
    @SerializedName("visible_to_friends") val visibleToFriends: Boolean = true,
    @SerializedName("visible_to_strangers") val visibleToStrangers: Boolean = true,
    @SerializedName("gender_filter") val genderFilter: String = "none",
    val revision: Int = 1,
    @SerializedName("created_at") val createdAt: Double,
    @SerializedName("updated_at") val updatedAt: Double
) {
    /**
     * Images are sorted after mapping, so the domain list follows pos whatever order the server
     * sent them in.
     */
    fun toDomain(): CloudDiaryDraft {
        val audience = DiaryAudience(
            allowEcho = allowEcho,
            allowPull = allowPull,
            visibleOnProfile = visibleOnProfile,
            visibleToFriends = visibleToFriends,
            visibleToStrangers = visibleToStrangers
        )
        // toLong truncates toward zero, so 12.3456 seconds becomes 12345.6 and then 12345
        // milliseconds.
        return CloudDiaryDraft(
            oid = oid,
            clientId = clientId,
            content = content,
            images = images.map { it.toDomain() }.sortedBy { it.pos },
            audience = audience,
            genderFilter = GenderFilter.fromApi(genderFilter),
            revision = revision,
            // Timestamps arrive in seconds; Date expects milliseconds
            createdAt = Date((createdAt * 1000).toLong()),
            updatedAt = Date((updatedAt * 1000).toLong())
        )
    }
}
