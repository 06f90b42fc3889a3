package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request to create a user diary (V2).
 */
data class CreateDiaryRequestV2(
    val content: String,
    @SerializedName("allow_echo") val allowEcho: Boolean = true,
    @SerializedName("allow_pull") val allowPull: Boolean = true,
    @SerializedName("visible_on_profile") val visibleOnProfile: Boolean = true,
    @SerializedName("visible_to_friends") val visibleToFriends: Boolean = true,
    @SerializedName("visible_to_strangers") val visibleToStrangers: Boolean = true,
    @SerializedName("gender_filter") val genderFilter: String = "none",
    @SerializedName("image_oids") val imageOids: List<String>? = null,
    @SerializedName("draft_oid") val draftOid: String? = null,
    @SerializedName("draft_revision") val draftRevision: Int? = null,
    @SerializedName("draft_client_id") val draftClientId: String? = null,
    @SerializedName("collection_oids") val collectionOids: List<String>? = null
)
