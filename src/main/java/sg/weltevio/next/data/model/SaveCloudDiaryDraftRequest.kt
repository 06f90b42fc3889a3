/*
 * Gson request body for saving a cloud diary draft, with @SerializedName mapping each camelCase
 * property to its snake_case JSON key.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers must supply only clientId and content; every sharing and visibility flag defaults to
 * true, genderFilter to "none", sourcePlatform to "android", and draftOid, imageOids and
 * expectedRevision to null.
 */
data class SaveCloudDiaryDraftRequest(
    @SerializedName("draft_oid") val draftOid: String? = null,
    @SerializedName("client_id") val clientId: String,
    val content: String,
    @SerializedName("image_oids") val imageOids: List<String>? = null,
    @SerializedName("allow_echo") val allowEcho: Boolean = true,
    @SerializedName("allow_pull") val allowPull: Boolean = true,
    @SerializedName("visible_on_profile") val visibleOnProfile: Boolean = true,
    @SerializedName("visible_to_friends") val visibleToFriends: Boolean = true,
    @SerializedName("visible_to_strangers") val visibleToStrangers: Boolean = true,
    @SerializedName("gender_filter") val genderFilter: String = "none",
    @SerializedName("expected_revision") val expectedRevision: Int? = null,
    @SerializedName("source_platform") val sourcePlatform: String = "android"
)
