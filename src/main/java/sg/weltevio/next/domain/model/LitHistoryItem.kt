/*
 * Describes one lit-history entry, with each field bound to a snake_case JSON key through Gson's
 * SerializedName. It carries the diary and owner it points to, the content and images, the deleted
 * and available flags, and the timestamps.
 */
package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

/**
 * Only oid, diaryOid and ownerOid must be passed to the constructor. Because some parameters have
 * no default, there is no no-argument constructor, so Gson's default reflective path skips it.
 * Keys missing from the JSON then get JVM zero values (available false) instead of these defaults.
 */
data class LitHistoryItem(
    @SerializedName("oid") val oid: String,
    @SerializedName("diary_oid") val diaryOid: String,
    @SerializedName("content") val content: String? = null,
    @SerializedName("images") val images: List<DiaryImage> = emptyList(),
    @SerializedName("owner_oid") val ownerOid: String,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("owner_avatar_path") val ownerAvatarPath: String? = null,
    @SerializedName("owner_gender") val ownerGender: String? = null,
    @SerializedName("owner_description") val ownerDescription: String? = null,
    @SerializedName("deleted") val deleted: Boolean = false,
    @SerializedName("available") val available: Boolean = true,
    @SerializedName("moment_oid") val momentOid: String? = null,
    @SerializedName("source_diary_oid") val sourceDiaryOid: String? = null,
    @SerializedName("lit_at") val litAt: Long = 0,
    @SerializedName("diary_created_at") val diaryCreatedAt: Long? = null
)
